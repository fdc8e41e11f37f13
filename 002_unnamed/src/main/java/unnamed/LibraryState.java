package unnamed;

/** The state of the libraries of an archive analysis. */
public class LibraryState {
}
