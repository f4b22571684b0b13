package state;

/** The outcome of an OTA check or apply: ota.Idle, Pending, Staged or Failed. */
public abstract class State {
}
