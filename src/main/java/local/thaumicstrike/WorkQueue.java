/*
 * Holds iterators in two FIFO queues. Each drain takes up to budget items, first from the front
 * priority source until it runs dry, then from the normal sources. Exhausted sources are dropped,
 * so pending counts sources that still have work, not items.
 */
package local.thaumicstrike;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/** Budgeted work drawn from lazy sources; priority sources drain first, exhausted ones are dropped. */
public final class WorkQueue<T> {
    private final ArrayDeque<Iterator<T>> priority = new ArrayDeque<>(), normal = new ArrayDeque<>();

    public void add(Iterator<T> source, boolean first) { (first ? priority : normal).add(source); }

    public void drain(int budget, Consumer<T> action) {
        int done = 0;
        for (ArrayDeque<Iterator<T>> sources : List.of(priority, normal)) {
            while (done < budget && !sources.isEmpty()) {
                if (!sources.peek().hasNext()) { sources.poll(); continue; }
                action.accept(sources.peek().next());
                done++;
            }
            // Sources emptied by the last item taken are dropped now rather than on the next
            // drain.
            sources.removeIf(source -> !source.hasNext());
        }
    }

    public int pending() { return priority.size() + normal.size(); }

    public void clear() { priority.clear(); normal.clear(); }
}
