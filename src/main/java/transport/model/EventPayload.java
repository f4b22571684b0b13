/*
 * Immutable pairing of a name with a list of items; the list is stored as passed, with no copy or
 * null check.
 */
package transport.model;

import j$.util.DesugarCollections;

import java.util.ArrayList;
import java.util.List;

public final class EventPayload {
    public static final int defaultVersion = 0;
    public final String name;
    public final List items;

    static {
        DesugarCollections.unmodifiableList(new ArrayList<>());
    }

    public EventPayload(String name, List items) {
        this.name = name;
        this.items = items;
    }
}
