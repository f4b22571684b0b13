package sink;

/** The writer's periodic action, run after each segment roll and every 15 minutes. */
public interface LogSink {
    void cleanUp();
}
