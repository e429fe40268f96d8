package app.collect;

import java.util.NoSuchElementException;

/**
 * data structure for managing elements with a comparable interface in a queue.
 *
 */
public interface ComparableQueue {
    /**
     * Elements must be Comparable so implementations can order them. Both remove methods throw
     * rather than return null when empty.
     */
    public void clear();

    public boolean isEmpty();

    public void add(Comparable id) ;

    /**
     * remove the value from the first index.
     * @return Comparable
     * @throws NoSuchElementException if no values in array
     */
    public Comparable removeFirst() throws NoSuchElementException;

    /**
     * remove the value from the last index.
     * @return Comparable
     * @throws NoSuchElementException if no values in the array
     */
    public Comparable removeLast() throws NoSuchElementException;
}
