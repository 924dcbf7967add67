package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A first-in first-out queue of at most a given number of items; when it is full, the oldest
 * item makes room.
 */
class BoundedQueue<E> {
    private final int capacity;
    private final ArrayDeque<E> queue = new ArrayDeque<>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(E item) {
        if (queue.size() == capacity) {
            queue.removeFirst();
        }
        queue.addLast(item);
    }

    /**
     * Takes all queued items out, oldest first.
     */
    synchronized List<E> items() {
        List<E> items = new ArrayList<>(queue);
        queue.clear();
        return items;
    }
}
