/*
 * A RecordFilter that lets every record through; two distinct ready-made instances are exposed.
 */
package app.logging;

public final class AcceptAllFilter implements RecordFilter {

    public static final AcceptAllFilter DEFAULT = new AcceptAllFilter();

    public static final AcceptAllFilter SHARED = new AcceptAllFilter();

    @Override
    public boolean accept(LogRecord logRecord) {
        return true;
    }
}
