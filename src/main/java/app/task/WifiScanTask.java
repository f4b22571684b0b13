/*
 * Adds no behavior of its own; the event value is only passed to AppHandler.
 */
package app.task;

import handler.AppHandler;

public final class WifiScanTask extends AppHandler {

    //~--- constructors -------------------------------------------------------

    public WifiScanTask(int event) {
        super(event);
    }
}
