package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

public class IterableMapTest {

    static class Queue<K, V> extends IterableMap<K, V> {
        Queue<K, V> add(K key, V value) {
            append(key, value);
            return this;
        }
    }

    private static Queue<String, Integer> abcd() {
        return new Queue<String, Integer>().add("a", 1).add("b", 2).add("c", 3).add("d", 4);
    }

    @Test
    public void keepsInsertionOrderWithEldestAndNewest() {
        Queue<String, Integer> q = abcd();
        assertEquals("[a=1, b=2, c=3, d=4]", q.toString());
        assertEquals("a", q.eldest().getKey());
        assertEquals("d", q.newest().getKey());
        assertEquals(Integer.valueOf(2), q.remove("b"));
        assertNull(q.remove("b"));
        assertEquals(3, q.size());
        assertEquals(new Queue<String, Integer>().add("a", 1).add("c", 3).add("d", 4), q);
        Queue<String, Integer> reordered = new Queue<String, Integer>().add("c", 3).add("a", 1).add("d", 4);
        assertNotEquals(reordered, q);
        assertEquals(reordered.hashCode(), q.hashCode());
    }

    @Test
    public void iteratorsStayValidAcrossRemovalsBothWays() {
        Queue<String, Integer> q = abcd();
        Iterator<Map.Entry<String, Integer>> up = q.iterator();
        Iterator<Map.Entry<String, Integer>> down = q.descendingIterator();
        Iterator<Map.Entry<String, Integer>> forward = q.forwardIterator();

        assertEquals("a", up.next().getKey());
        assertEquals("d", down.next().getKey());
        assertEquals("a", forward.next().getKey());
        q.remove("b");
        q.remove("c");
        assertEquals("d", up.next().getKey());
        assertEquals("a", down.next().getKey());
        assertEquals("d", forward.next().getKey());
        assertFalse(up.hasNext());
        assertFalse(down.hasNext());

        // Removing the entry an iterator stands on moves it to the next one.
        Queue<String, Integer> r = abcd();
        Iterator<Map.Entry<String, Integer>> it = r.iterator();
        it.next();
        r.remove("b");
        r.remove("d");
        assertEquals("c", it.next().getKey());
        assertFalse(it.hasNext());
    }
}
