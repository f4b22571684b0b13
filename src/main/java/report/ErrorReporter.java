package report;

/** Takes a failed ring operation (open, write, flush, rotate, gzip, evict) and its cause. */
public interface ErrorReporter {
    void report(String op, String cause);
}
