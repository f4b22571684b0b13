package app.connectivity

import reactive.DeviceEvent

/** The player watchdog's decisions that carry no data; TrackEvent and RebootEvent carry theirs. */
sealed class WatchdogDecision : DeviceEvent() {
    object Defer : WatchdogDecision()
    object Recovered : WatchdogDecision()
    object MarkDown : WatchdogDecision()
}
