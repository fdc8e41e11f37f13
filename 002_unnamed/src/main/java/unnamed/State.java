package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The analysis state: the call frames, and which frame each request runs in. */
public final class State {

    private final FrameTable frameTable = new FrameTable();

    public FrameTable getFrameTable() {
        return frameTable;
    }

    /** Adds the frame of a request. */
    public void enter(Request request, Frame frame) {
        // Each enter copies the array one slot longer, so a frame's id is its index.
        Frame[] frames = Arrays.copyOf(frameTable.frames, frameTable.frames.length + 1);
        frames[frames.length - 1] = frame;
        frameTable.frames = frames;
        // A request entered twice points to its newer frame, and the older frame stays in the
        // array.
        frameTable.indices.put(request, frames.length - 1);
    }

    /** The frames, indexed by frame id. */
    public static final class FrameTable {
        public Frame[] frames = new Frame[0];
        private final Map<Request, Integer> indices = new HashMap<>();

        public FrameIndex getFrameIndex(Request request) {
            // The request must have been entered: an unknown one gives null, and unboxing it
            // throws NullPointerException.
            return new FrameIndex(indices.get(request));
        }
    }

    /** Where a request's frame sits in the table. */
    public static final class FrameIndex {
        private final int value;

        FrameIndex(int value) {
            this.value = value;
        }

        /**
         * The index is its own id.
         */
        public FrameIndex getId() {
            return this;
        }

        public int getValue() {
            return value;
        }
    }
}
