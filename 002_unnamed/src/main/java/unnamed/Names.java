package unnamed;

/** Makes the names of looked-up nodes, such as "Lprologue.js/loadFile". */
public final class Names {

    private Names() {
    }

    public static String of(String name) {
        // Interned, so equal names share one String instance.
        return name.intern();
    }
}
