/*
 * A predicate on log records; accept returns true to let a record through.
 */
package app.logging;

public abstract interface RecordFilter {
    public abstract boolean accept(LogRecord logRecord);
}
