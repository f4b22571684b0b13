package app.connectivity;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.logging.EventLogger;
import app.mdm.RemoteActionFunction;
import app.mdm.RemoteRepositoryImpl;

import com.melrizo.androidutils.data.entity.VNCData;
import com.melrizo.androidutils.data.repository.UpdateHeartBeatRetry;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import java.util.concurrent.TimeUnit;

/**
 * The VNC session's Rx callbacks; the kind selects the step. 0: the granted projection gets its
 * mirror display. 1: the registered data starts the server and the heartbeat. 2: a new access code
 * replaces the old one. Any other kind logs a failed step.
 */
public final class VncActionHandler implements Consumer<Object> {
    public final VncSession session;
    public final int kind;

    public VncActionHandler(VncSession session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 0: {
                MediaProjection projection = (MediaProjection) value;
                // A projection that arrives after deactivation is left to the controller.
                if (session.stopped) {
                    return;
                }
                DisplayMetrics metrics = new DisplayMetrics();
                ((WindowManager) session.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                        .getRealMetrics(metrics);
                // The stop callback comes before the display, as API 34+ requires.
                projection.registerCallback(session.listener, null);
                VirtualDisplay display = projection.createVirtualDisplay("ScreenCapture", metrics.widthPixels,
                        metrics.heightPixels, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        null, null, null);
                session.projectionData = new MediaProjectionData(projection, display);
                return;
            }
            case 1: {
                VNCData data = (VNCData) value;
                MediaProjectionData projection = session.projectionData;
                // Invalid data, or data that arrives after deactivation, starts nothing.
                if (session.stopped || projection == null || !data.isValid()) {
                    EventLogger.logSimple(Tag.NET, EventCode.RC_STATE, "to", "start_skipped");
                    return;
                }
                session.vncData = data;
                session.serverSession.start(data, projection.display);
                RemoteActionFunction beat = new RemoteActionFunction((RemoteRepositoryImpl) session.remoteRepository,
                        data.UUID, 0);
                session.heartbeat = Flowable.interval(60L, 60L, TimeUnit.SECONDS)
                        .flatMapCompletable(tick -> (Completable) beat.invoke(tick))
                        .retryWhen(UpdateHeartBeatRetry.INSTANCE::invoke)
                        .subscribe(Functions.EMPTY_ACTION, new VncActionHandler(session, 3));
                return;
            }
            case 2: {
                VNCData data = session.vncData;
                if (data != null) {
                    data.accessPassword = (String) value;
                    EventLogger.logSimple(Tag.NET, EventCode.RC_STATE, "to", "access_code_renewed");
                }
                return;
            }
            default: {
                Throwable error = (Throwable) value;
                EventLogger.logWithTwoPairs(Tag.NET, EventCode.RC_STATE, Level.ERROR, "to", "request_failed",
                        "cause", error.getClass().getSimpleName());
            }
        }
    }
}
