/*
 * An unchecked exception for a failed screenshot, built from either a message or a cause.
 */
package eu.mirivo.screenshotty.util;

public final class MakeScreenshotFailedException extends RuntimeException {
    public MakeScreenshotFailedException(String message) {
        super(message);
    }

    public MakeScreenshotFailedException(Throwable cause) {
        super(cause);
    }
}
