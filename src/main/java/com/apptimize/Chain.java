package com.apptimize;

import java.util.List;

/**
 * An immutable list of pre-processors; an empty chain is null.
 */
final class Chain {
    private final Object head;
    private final Chain tail;

    Chain(Object head, Chain tail) {
        this.head = head;
        this.tail = tail;
    }

    /**
     * @return the chain of the given elements, leaving out nulls; null if there are none.
     */
    static Chain of(List<?> elements) {
        Chain chain = null;
        for (int i = elements.size() - 1; i >= 0; i--) {
            if (elements.get(i) != null) {
                chain = new Chain(elements.get(i), chain);
            }
        }
        return chain;
    }

    Object head() {
        return head;
    }

    Chain tail() {
        return tail;
    }
}
