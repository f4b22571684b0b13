package app.connectivity

/** The UI watchdog's alive decisions: the UI answered, with no stall (Heartbeat) or ending one. */
object UiWatchdogDecision {
    @JvmField val Heartbeat: app.connectivity.Heartbeat = app.connectivity.Heartbeat.start
    @JvmField val StopHeartbeat: app.connectivity.Heartbeat = app.connectivity.Heartbeat.stop
}
