package unnamed;

/** The store of class names the rough analysis hands to each reachability search. */
public class ClassNameFilter {
}
