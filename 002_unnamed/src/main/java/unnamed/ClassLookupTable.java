package unnamed;

/** A table for looking classes up, handed on to the class graph lookup. */
public class ClassLookupTable<K, N, V> {
}
