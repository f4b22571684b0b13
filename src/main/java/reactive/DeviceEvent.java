package reactive;

/** Base of the player watchdog's decisions (WatchdogDecision, TrackEvent, RebootEvent). */
public abstract class DeviceEvent {
}
