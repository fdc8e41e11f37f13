package unnamed;

/** A value with the key it is kept under, such as a state with its pass. */
public final class IndexedState<K, V> {

    /**
     * No equals or hashCode, so two instances match only by identity.
     */
    final K key;
    final V value;

    public IndexedState(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
