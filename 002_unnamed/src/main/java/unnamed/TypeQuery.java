package unnamed;

/** Asks for a type by the file that declares it and its name. */
public final class TypeQuery {

    /**
     * There is no equals or hashCode, so two queries with the same values are different keys.
     */
    final String filepath;
    final String typeName;

    public TypeQuery(String filepath, String typeName) {
        this.filepath = filepath;
        this.typeName = typeName;
    }
}
