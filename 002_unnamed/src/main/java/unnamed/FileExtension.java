package unnamed;

/** The file name endings of the files a .NET analysis meets. */
public enum FileExtension {
    /**
     * The first ending has no dot; the others include theirs.
     */
    UNDERSCORE_EXTENSION("_"),
    DLL_EXTENSION(".dll"),
    EXE_EXTENSION(".exe"),
    SO_EXTENSION(".so"),
    DYLIB_EXTENSION(".dylib");

    private final String extension;

    FileExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
