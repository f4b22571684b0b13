package capture;

/** What ScreenshotResult.subscribe returns. */
public interface Subscription {
}
