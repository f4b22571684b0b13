package comms;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.melrizo.androidutils.AppWorker;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Queues the next daily evaluation ([AppWorker]) with WorkManager, at the next 01:30 window. */
public final class CommsScheduler {
    private CommsScheduler() {
    }

    /**
     * One run at the next 01:30 (today's if it is still ahead, else tomorrow's); AppWorker waits a
     * second before it evaluates, so the run falls inside the window. The work is unique: a run
     * queued earlier is replaced, so runs don't pile up.
     */
    public static void scheduleNext(Context context) {
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        next.set(Calendar.HOUR_OF_DAY, 1);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= now) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppWorker.class)
                .setInitialDelay(next.getTimeInMillis() - now, TimeUnit.MILLISECONDS).build();
        WorkManager.getInstance(context).enqueueUniqueWork("daily_eval", ExistingWorkPolicy.REPLACE, request);
    }
}
