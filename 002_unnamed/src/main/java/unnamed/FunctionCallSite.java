package unnamed;

import java.net.URL;

/** The instruction that ties a function to the source file it is written in. */
public final class FunctionCallSite extends SSAInstruction {

    private final URL sourceFile;

    FunctionCallSite(int index, URL sourceFile) {
        // The index is passed to SSAInstruction; the URL is kept as given.
        super(index);
        this.sourceFile = sourceFile;
    }

    public URL getSourceFile() {
        return sourceFile;
    }
}
