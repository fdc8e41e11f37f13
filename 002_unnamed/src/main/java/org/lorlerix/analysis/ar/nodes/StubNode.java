package org.lorlerix.analysis.ar.nodes;

/** Stands for a library file whose code is not analysed; registered under its id. */
public class StubNode extends AbstractRepresentationNode {

    private final int id;

    public StubNode(ARFile file) {
        super(file);
        // The lock keeps size and put together, so stubs built at once get distinct ids 0, 1, 2.
        synchronized (REGISTERED) {
            id = REGISTERED.size();
            REGISTERED.put(id, this);
        }
    }

    public int getId() {
        return id;
    }
}
