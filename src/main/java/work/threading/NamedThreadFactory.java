/*
 * Creates threads in one of two naming schemes, chosen by the constructor: a fixed name with the
 * daemon flag applied, or a numbered name whose prefix depends on the flag. The counter is an
 * AtomicInteger, so concurrent newThread calls get distinct numbers.
 */
package work.threading;

import java.io.Serializable;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;
import util.StringBuilders;

public final class NamedThreadFactory implements ThreadFactory {
    // 0: every thread gets the fixed name, otherwise threads are numbered by the counter
    public final int mode;
    /**
     * Holds a String in mode 0 and an AtomicInteger otherwise; the casts in newThread rely on mode
     * matching this.
     */
    public final Serializable nameOrCounter;
    public final boolean daemon;

    public NamedThreadFactory(String name, boolean daemon) {
        this.mode = 0;
        this.nameOrCounter = name;
        this.daemon = daemon;
    }

    public NamedThreadFactory(boolean daemon) {
        this.mode = 1;
        this.daemon = daemon;
        this.nameOrCounter = new AtomicInteger(0);
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (mode) {
            case 0: {
                // Mode 0 does not check runnable for null; a null runnable is passed straight to
                // the Thread constructor.
                Thread thread = new Thread(runnable, (String) nameOrCounter);
                thread.setDaemon(daemon);
                return thread;
            }
            default: {
                Intrinsics.checkNotNullParameter(runnable, "runnable");
                // In this mode daemon only picks the prefix and never calls setDaemon. Numbers
                // start at 1 because the counter begins at 0 and incrementAndGet returns the new
                // value.
                String prefix = daemon ? "WM.task-" : "androidx.work-";
                return new Thread(runnable,
                        StringBuilders.builderFor(prefix).append(((AtomicInteger) nameOrCounter).incrementAndGet()).toString());
            }
        }
    }
}
