package app.scheduling;

import app.logging.HmacKey;
import app.watchdog.ConsumerAdapter;
import app.watchdog.Watchdog;
import comms.UtilsAnalytics;
import com.melrizo.optlog.OptLogger;
import com.melrizo.androidutils.App;
import connections.ConnectionFactory;
import dbcallbacks.HelperCallback;
import dbhelper.DbOpenHelper;
import dbrefs.RefHolder;
import fileio.FileUtils;
import functions.LogSink;
import intrinsics.KotlinIntrinsics;
import jobscheduling.JobSchedulerApi34;
import jobscheduling.SystemJobs;
import ota.OtaHelper;
import runtime.Unit;
import sessions.SessionRunner;
import workmodel.WorkSpecDaoImpl;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.b_2;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.ResultKt;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Supplies a value on demand; the task id selects what is built from the held object.
 */
public final class WorkTaskSupplier implements LogSink {

    public final int taskId;
    public final Object data;

    public WorkTaskSupplier(int id, Object extra) {
        this.taskId = id;
        this.data = extra;
    }

    /**
     * Nothing is cached: every call repeats its case's work, so case 2 gives a different UUID each
     * time. Cases that only act return Unit.INSTANCE.
     */
    @Override
    public final Object get() {
        final Object target = this.data;
        final Unit unit = Unit.INSTANCE;

        // A taskId outside 0 to 7 falls to the default, which needs data to be a DbOpenHelper; a
        // mismatched data type throws ClassCastException.
        switch (this.taskId) {
            case 0: {
                WorkSession session = (WorkSession) target;

                session.getClass();
                SessionRunner.run(session);
                return unit;
            }

            case 1: {
                b_2 wm = (b_2) target;

                wm.getClass();

                // touches the job helper so it is initialized first
                final String s = SystemJobs.TAG;
                final int sdk = Build.VERSION.SDK_INT;

                final Context context = wm.b;
                // On API 34 and above, jobs are first cancelled through the API 34 scheduler; the
                // pending-job sweep below still runs on every level.
                if (sdk >= 34)
                    JobSchedulerApi34.getScheduler(context).cancelAll();

                final Object systemService = context.getSystemService("jobscheduler");

                JobScheduler scheduler = (JobScheduler) systemService;
                final ArrayList jobs = SystemJobs.getPendingJobs(context, scheduler);

                // Each pending job is cancelled by its id; a null or empty list leaves nothing to
                // cancel.
                if (jobs != null && !jobs.isEmpty()) {
                    final Iterator iterator = jobs.iterator();
                    while (iterator.hasNext()) {
                        final JobInfo jobInfo = (JobInfo) iterator.next();
                        SystemJobs.cancelJob(scheduler, jobInfo.getId());
                    }
                }

                final WorkDatabase workDatabase = wm.d;

                final WorkSpecDaoImpl voForFailures = workDatabase.w();
                voForFailures.getClass();

                final ConsumerAdapter runner = new ConsumerAdapter(10);
                ((Number) androidx.room.util.a_2.b(voForFailures.database, false, true, runner)).intValue();

                // Eligible work is scheduled only after every pending job has been cancelled, so
                // the new jobs are not swept away.
                Schedulers.scheduleEligibleWork(wm.c_2, workDatabase, wm.f);

                return unit;
            }

            case 2: {
                Watchdog watchdog = (Watchdog) target;
                watchdog.getClass();

                UUID newId = UUID.randomUUID();
                KotlinIntrinsics.checkNotNullExpressionValue(newId, "randomUUID(...)");

                String text = newId.toString();
                KotlinIntrinsics.checkNotNullExpressionValue(text, "toString(...)");
                return text;
            }

            case 3: {
                LogSink logger = (LogSink) target;

                logger.get();
                return unit;
            }

            case 4: {
                final App app = (App) target;

                return App.createLazyValue(app);
            }

            case 5: {
                final UtilsAnalytics utilsAnalytics = (UtilsAnalytics) target;

                return FirebaseAnalytics.getInstance(utilsAnalytics.context);
            }

            case 6: {
                // initializes the key class before the salt is loaded
                char[] alphabet = HmacKey.ALPHABET;
                OptLogger optLogger = (OptLogger) target;

                final File root = optLogger.config.directory;
                try {
                    File saltFile = new File(root, "salt.bin");

                    final byte[] raw;
                    // A stored salt is reused only when it is exactly 32 bytes; any other size is
                    // replaced by a new random salt written over the file.
                    if (saltFile.isFile() && saltFile.length() == 32) {
                        raw = FileUtils.readBytes(saltFile);
                    } else {
                        raw = new byte[32];
                        new SecureRandom().nextBytes(raw);

                        // The result is ignored; if the directory can't be made, opening the
                        // stream throws and the outer catch takes over.
                        root.mkdirs();

                        FileOutputStream fos = new FileOutputStream(saltFile);
                        // The stream is closed on both paths, and a write failure is handed to the
                        // close and then rethrown.
                        try {
                            fos.write(raw);
                        } catch (Throwable t) {
                            OtaHelper.closeFinally(fos, t);
                            throw t;
                        }
                        OtaHelper.closeFinally(fos, null);

                        // only the owner may read the salt
                        try {
                            saltFile.setReadable(false, false);
                            saltFile.setReadable(true, true);
                        } catch (Throwable t2) {
                            // A permission failure is swallowed; the written salt is still used.
                            ResultKt.createFailure(t2);
                        }
                    }

                    return new HmacKey(raw);
                } catch (Throwable t3) {
                    // falls back to a fresh salt that is not stored
                    final byte[] raw = new byte[32];
                    // This key differs on every call, so values derived from it won't match those
                    // from a stored salt.
                    new SecureRandom().nextBytes(raw);

                    return new HmacKey(raw);
                }
            }

            case 7: {
                // ":memory:" is the SQLite name for an in-memory database, so nothing is written
                // to disk.
                return ((ConnectionFactory) target).open(":memory:");
            }

            default: {
                final DbOpenHelper config = (DbOpenHelper) target;
                final SQLiteOpenHelper sqliteOpenHelper;

                // The no-backup path is built only for a named database that asks for it;
                // otherwise config.name goes on unchanged, null included.
                if (config.name != null && config.useNoBackupDirectory) {
                    Context context = config.context;
                    KotlinIntrinsics.checkNotNullParameter(context, "context");
                    File noBackupFilesDir = context.getNoBackupFilesDir();
                    KotlinIntrinsics.checkNotNullExpressionValue(noBackupFilesDir, "getNoBackupFilesDir(...)");
                    // For example, a name of "work.db" becomes the absolute path of work.db inside
                    // the no-backup files directory.
                    String path = new File(noBackupFilesDir, config.name).getAbsolutePath();

                    RefHolder refHolder = new RefHolder(8);

                    HelperCallback callback = config.callback;
                    boolean allowDataLoss = config.allowDataLossOnRecovery;

                    sqliteOpenHelper = new androidx.sqlite.db.framework.a_2(config.context, path, refHolder, callback, allowDataLoss);
                } else {
                    RefHolder refHolder = new RefHolder(8);
                    sqliteOpenHelper = new androidx.sqlite.db.framework.a_2(config.context, config.name, refHolder, config.callback, config.allowDataLossOnRecovery);
                }

                // WAL is set from the config on every helper, after construction.
                sqliteOpenHelper.setWriteAheadLoggingEnabled(config.writeAheadLoggingEnabled);
                return sqliteOpenHelper;
            }
        }
    }

}
