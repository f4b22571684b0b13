package ota;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Queues the OTA check ([OtaWorker]) with WorkManager; a retryable failure is retried with backoff. */
public final class OtaHelper {
    private static final Constraints ONLINE = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

    private OtaHelper() {
    }

    /** The periodic check, every 6 hours while online; a check already queued is kept. */
    public static void start(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(OtaWorker.class, 6, TimeUnit.HOURS).setConstraints(ONLINE).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("ota_check", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** One check as soon as the device is online, e.g. at boot when the target differs from the build. */
    public static void checkForUpdate(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OtaWorker.class).setConstraints(ONLINE).build();
        WorkManager.getInstance(context).enqueueUniqueWork("ota_check_now", ExistingWorkPolicy.KEEP, request);
    }
}
