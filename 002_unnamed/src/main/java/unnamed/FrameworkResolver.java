package unnamed;

/** The .Net Core target framework the .Net exporters run on. */
public enum FrameworkResolver {
  NETCOREAPP2_1("netcoreapp2.1"),
  NETCOREAPP3_0("netcoreapp3.0");

  private final String moniker;

  FrameworkResolver(final String moniker) {
    this.moniker = moniker;
  }

  @Override
  public String toString() {
    // The moniker names the framework folder in exporter paths, e.g. "netcoreapp2.1".
    return moniker;
  }
}
