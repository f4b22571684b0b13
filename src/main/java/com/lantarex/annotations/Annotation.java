/*
 * Holds the data every drawn annotation shares: its kind, an owner id, a colour int and a flag
 * choosing blended or overwriting drawing. There are no setters, so the values are fixed at
 * construction.
 */
package com.lantarex.annotations;

class Annotation {
    private boolean applyByBlending;
    private int colour;
    private long ownerId;
    private AnnotationType type;

    public enum AnnotationType {
        LINE_SEQUENCE;

        /**
         * Caches values() once, because each values() call returns a fresh array.
         */
        public static final AnnotationType[] values = values();
    }

    public Annotation(AnnotationType type, long ownerId, int colour, boolean applyByBlending) {
        this.type = type;
        this.ownerId = ownerId;
        this.colour = colour;
        this.applyByBlending = applyByBlending;
    }

    public boolean applyByBlending() {
        return this.applyByBlending;
    }

    public int getColour() {
        return this.colour;
    }

    public long getOwnerId() {
        return this.ownerId;
    }

    public AnnotationType getType() {
        return this.type;
    }
}
