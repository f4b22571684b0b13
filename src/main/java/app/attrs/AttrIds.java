/*
 * Publishes a single static array of integer identifiers that callers read by position.
 */
package app.attrs;

public abstract class AttrIds {
    public static final int[] ids = new int[]{16842948, 16842987, 16842993, 2130903449, 2130903450, 2130903451, 2130903452, 2130903453, 2130903595, 2130903865, 2130903910, 2130903921};
}
