package scheduling;

/** The schedulers the program's services run on (the members come with their callers). */
public interface SchedulerProvider {
}
