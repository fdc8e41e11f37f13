package unnamed;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Finds a shortest path between two classes of a class graph, read through a neighbour function. */
public class ClassGraphLookup<T> {

    ClassLookupTable<String, String, String> classLookup;
    private final Function<T, ? extends Collection<T>> neighbours;

    public ClassGraphLookup(Function<T, ? extends Collection<T>> neighbours) {
        this.neighbours = neighbours;
    }

    /** The path from one class to the other, both included; null when there is none. */
    public List<T> lookup(T from, T to) {
        // Doubles as the visited set. The start maps to null, which ends the walk back along the
        // path.
        Map<T, T> previous = new HashMap<>();
        previous.put(from, null);
        Deque<T> queue = new ArrayDeque<>();
        queue.add(from);
        // Breadth-first, so the path found has the fewest edges; when from equals to, the path is
        // that single element.
        while (!queue.isEmpty()) {
            T current = queue.poll();
            if (current.equals(to)) {
                LinkedList<T> path = new LinkedList<>();
                for (T step = current; step != null; step = previous.get(step)) {
                    path.addFirst(step);
                }
                return path;
            }
            Collection<T> next = neighbours.apply(current);
            // A null neighbour collection counts as none.
            if (next != null) {
                for (T neighbour : next) {
                    if (!previous.containsKey(neighbour)) {
                        previous.put(neighbour, current);
                        queue.add(neighbour);
                    }
                }
            }
        }
        // Reached only when every class reachable from the start has been visited.
        return null;
    }
}
