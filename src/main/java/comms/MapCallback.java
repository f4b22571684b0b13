package comms;

import java.util.Map;

/** Takes a device-info map from the config poller (PollCallback: paired; UuidCallback: not yet paired). */
public interface MapCallback {
    void invoke(Map config);
}
