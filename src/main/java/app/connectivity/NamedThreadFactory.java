package app.connectivity;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    /**
     * Kind 0 makes "wsrelay-conn" threads. Any other kind makes "optlog-export" threads at minimum
     * priority. Both are daemon threads, so they never keep the JVM alive.
     */
    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                Thread thread = new Thread(runnable, "wsrelay-conn");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "optlog-export");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        }
    }
}
