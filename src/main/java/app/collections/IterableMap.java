package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Key/value entries kept in insertion order in a doubly linked list. Lookup is a linear scan from
 * the head. Iterators created here stay valid when entries are removed, because remove() notifies
 * them first.
 */
public class IterableMap<K, V> implements Iterable<Map.Entry<K, V>>
{
    Node<K, V> head;

    private Node<K, V> tail;

    /**
     * Weak keys let an iterator that is no longer referenced drop out of removal notifications
     * without being unregistered.
     */
    private WeakHashMap<RemovalListener<K, V>, Boolean> listeners = new WeakHashMap<RemovalListener<K, V>, Boolean>();

    private int count = 0;

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof IterableMap))
            return false;

        IterableMap other = (IterableMap) o;
        if (size() != other.size())
            return false;

        Iterator<Map.Entry<K, V>> e1 = iterator();
        Iterator e2 = other.iterator();

        while (e1.hasNext() && e2.hasNext())
        {
            Map.Entry<K, V> o1 = e1.next();
            Object o2 = e2.next();
            // Entries are compared pairwise in order, so two maps holding the same entries in a
            // different order are not equal.
            if ((o1 == null && o2 != null) || (o1 != null && !o1.equals(o2)))
                return false;
        }
        return !(e1.hasNext() || e2.hasNext());
    }

    /**
     * Provides last to first iteration that is kept valid when entries are removed.
     * @return a reverse order iterator
     */
    public Iterator<Map.Entry<K, V>> descendingIterator()
    {
        // Tail and head are passed in swapped positions, so iteration starts at the tail and stops
        // at the head.
        DescendingIterator<K, V> itr = new DescendingIterator<K, V>(tail, head);
        listeners.put(itr, false);

        return itr;
    }

    @Override
    public int hashCode()
    {
        // The sum of entry hashes ignores order. Maps that are equal therefore always give the
        // same hash.
        int h = 0;
        for (Map.Entry<K, V> e : this)
        {
            h += e.hashCode();
        }
        return h;
    }

    /**
     * Returns the head of this queue, or null if it's empty.
     */

    public Map.Entry<K, V> eldest()
    {
        return head;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
        AscendingIterator<K, V> itr = new AscendingIterator<K, V>(head, tail);
        listeners.put(itr, false);

        return itr;
    }

    /**
     * Finds the node stored under a key.
     * @param key the identifying key of the object
     * @return the node of the stored object, or null if it is not found
     */

    protected Node<K, V> findNode(K key)
    {
        Node<K, V> n = head;
        // Returns the first, eldest match. Stored keys must be non-null because equals is called
        // on them.
        while (n != null && !n.key.equals(key))
            n = n.next;
        return n;
    }

    /**
     * Provides first to last iteration that is kept valid when entries are removed.
     * @return a forward order iterator
     */
    public ForwardIterator forwardIterator()
    {
        ForwardIterator itr = new ForwardIterator();
        listeners.put(itr, false);

        return itr;
    }

    /**
     * Returns the tail of this queue, or null if it's empty.
     */
    public Map.Entry<K, V> newest()
    {
        return tail;
    }

    /**
     * Adds an object to the queue.
     * @param value the object.
     */

    protected Node<K, V> append(K key, V value)
    {
        // No check for an existing key, so a key can be stored twice. remove() then takes out the
        // eldest copy.
        Node<K, V> node = new Node<K, V>(key, value);
        count++;

        Node<K, V> t = tail;
        if (t == null)
        {
            head = node;
            tail = node;
            return node;
        }

        t.next = node;
        node.prev = t;

        tail = node;
        return node;
    }

    /**
     * Removes the object stored under a key.
     * @param key the key of the added object
     * @return the removed value, or null if the key is not found
     */

    public V remove(K key)
    {
        Node<K, V> node = findNode(key);
        if (node == null)
            return null;

        count--;
        // Listeners are told before the node is unlinked, so they can still follow its prev and
        // next links to step past it.
        if (!listeners.isEmpty())
            for (RemovalListener<K, V> r : listeners.keySet())
                r.onNodeRemoved(node);

        Node prevNode = node.prev;
        if (prevNode != null)
            prevNode.next = node.next;
        else
            head = node.next;

        Node nextNode = node.next;
        if (nextNode != null)
            nextNode.prev = prevNode;
        else
            tail = prevNode;

        // Clearing the links after notification keeps the detached node from holding the rest of
        // the list alive.
        node.prev = node.next = null;

        return node.value;
    }

    /**
     * @return the number of objects in the queue
     */

    public int size()
    {
        return count;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator<Map.Entry<K, V>> itr = iterator();

        while (itr.hasNext())
        {
            sb.append(itr.next().toString());
            if (itr.hasNext())
                sb.append(", ");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * An iterator listener that responds to element removal.
     * @param <K> the key type
     * @param <V> the value type
     */
    interface RemovalListener<K, V>
    {
        void onNodeRemoved(Node<K, V> n);
    }

    /**
     * A queue node that stores a single object.
     * @param <K> the key type
     * @param <V> the value type
     */
    static class Node<K, V> implements Map.Entry<K, V>
    {
        /**
         * Key and value must both be non-null, since equals and hashCode call methods on them.
         */
        final K key;

        final V value;

        Node<K, V> next;

        Node<K, V> prev;

        Node(K key, V value)
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            if (!(o instanceof Node))
                return false;

            Node<K, V> node = (Node<K, V>) o;
            return key.equals(node.key) && value.equals(node.value);
        }

        @Override
        public K getKey()
        {
            return key;
        }

        @Override
        public V getValue()
        {
            return value;
        }

        @Override
        public int hashCode()
        {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V v)
        {
            // Fields are final, so entries are immutable.
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString()
        {
            return this.key + "=" + this.value;
        }
    }

    /**
     * A stateful first to last queue iterator.
     */
    private class ForwardIterator implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V>
    {
        private Node<K, V> current;

        private boolean atStart = true;

        ForwardIterator()
        {
        }

        @Override
        public void onNodeRemoved(Node<K, V> n)
        {
            // Steps back to the predecessor so the next call to next() returns the removed node's
            // successor. With no predecessor, it restarts from the new head.
            if (n == current)
            {
                current = current.prev;
                atStart = current == null;
            }
        }

        @Override
        public Map.Entry<K, V> next()
        {
            if (atStart)
            {
                atStart = false;
                current = head;
            } else
                current = (current != null) ? current.next : null;

            return current;
        }

        @Override
        public boolean hasNext()
        {
            if (atStart)
                return head != null;

            // Unlike NodeIterator, this iterator reads live links, so entries appended after it
            // was created are still visited.
            return !(current == null || current.next == null);

        }
    }

    /**
     * A stateful last to first queue iterator.
     */
    private static class DescendingIterator<K, V> extends NodeIterator<K, V>
    {
        DescendingIterator(Node<K, V> eldest, Node<K, V> newest)
        {
            super(eldest, newest);
        }

        @Override
        Node<K, V> preceding(Node<K, V> n)
        {
            return n.next;
        }

        @Override
        Node<K, V> following(Node<K, V> n)
        {
            return n.prev;
        }
    }

    /**
     * A stateful first to last queue iterator.
     */
    static class AscendingIterator<K, V> extends NodeIterator<K, V>
    {
        AscendingIterator(Node<K, V> eldest, Node<K, V> newest)
        {
            super(eldest, newest);
        }

        @Override
        Node<K, V> preceding(Node<K, V> n)
        {
            return n.prev;
        }

        @Override
        Node<K, V> following(Node<K, V> n)
        {
            return n.next;
        }
    }

    /**
     * A general queue iterator.
     */
    private static abstract class NodeIterator<K, V> implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V>
    {
        /**
         * Fixed when the iterator is created and only moved back on removal. Entries appended
         * later are never visited.
         */
        Node<K, V> end;

        Node<K, V> next;

        NodeIterator(Node<K, V> eldest, Node<K, V> newest)
        {
            this.end = newest;
            this.next = eldest;
        }

        private Node<K, V> advance()
        {
            // Once next reaches end, iteration stops. Null is returned on an empty map or after
            // end has been removed.
            return (next != end && end != null) ? following(next) : null;
        }

        @Override
        public void onNodeRemoved(Node<K, V> n)
        {
            // The last remaining node is being removed, so nothing is left to visit.
            if (end == n && n == next)
                next = end = null;

            if (end == n)
                end = preceding(end);

            // The removed node's links are still intact here, so advancing from it is valid.
            if (next == n)
                next = advance();
        }

        @Override
        public Map.Entry<K, V> next()
        {
            Node<K, V> current = next;
            next = advance();
            return current;
        }

        @Override
        public boolean hasNext()
        {
            return next != null;
        }

        /**
         * @return a preceding node.
         */
        abstract Node<K, V> preceding(Node<K, V> n);

        /**
         * @return a following node.
         */
        abstract Node<K, V> following(Node<K, V> n);
    }
}
