package unnamed;

/** Something the analysis knows about a value. */
public interface Fact {
}
