package app.connectivity;

import android.os.Handler;

import com.melrizo.androidutils.data.entity.VNCData;
import com.melrizo.optlog.EventCode;
import com.melrizo.optlog.Level;
import com.melrizo.optlog.Tag;
import com.lantarex.vncsdk.CloudListener;
import com.lantarex.vncsdk.Library;
import com.lantarex.vncsdk.Server;
import com.melrizo.androidutils.data.repository.RenewPasswordRetry;
import app.mdm.RemoteActionFunction;
import app.mdm.RemoteRepositoryImpl;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.internal.functions.Functions;
import io.reactivex.internal.operators.flowable.FlowableInternalHelper;
import io.reactivex.internal.subscribers.LambdaSubscriber;
import io.reactivex.internal.subscriptions.SubscriptionHelper;
import io.reactivex.schedulers.Schedulers;
import app.logging.EventLogger;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

/** Runs one step of the VNC server lifecycle on the session; the kind selects the step. */
public final class VncServerAction implements Runnable {
  public final int kind;

  public final VncServerSession owner;

  public VncServerAction(VncServerSession vncServerSession, int kind) {
    this.kind = kind;
    this.owner = vncServerSession;
  }

  @Override
  public final void run() {
    switch (kind) {
      // Stop: drop the cloud listener before disconnecting, so no new cloud connections arrive
      // while clients are dropped.
      case 0: {
        VncServerSession session = this.owner;
        CloudListener cloudListener = session.cloudListener;
        if (cloudListener != null) {
          cloudListener.destroy();
          session.cloudListener = null;
        }
        // server is not null-checked here, so this step requires a live server.
        Server server = session.server;
        server.disconnectAll("The server has been stopped", EnumSet.of(Server.DisconnectFlags
            .DISCONNECT_ALERT));
        break;
      }
      // Teardown: destroy the server and wake threads waiting on the session lock.
      case 1: {
        VncServerSession session = this.owner;
        Server server = session.server;
        if (server != null) {
          server.destroy();
          session.server = null;
        }
        // Notifies even if the server was already gone, so waiters still wake on a repeated call.
        synchronized (session.lock) {
          session.lock.notifyAll();
        }
        break;
      }
      // Hands listener recreation to the session handler thread; without a handler nothing
      // happens.
      case 2: {
        VncServerSession session = this.owner;
        Handler handler = session.handler;
        if (handler != null) {
          handler.post(new VncServerAction(session, 3));
        }
        break;
      }
      default: {
        // Recreate the cloud listener; once it exists, poll remote actions every hour.
        VncServerSession session = this.owner;
        Server server = session.server;
        VNCData vncData = session.vncData;
        // Without a server or VNC data there is nothing to attach a listener to, so only log.
        if (server == null || vncData == null) {
          EventLogger.logWithTwoPairs(
              Tag.NET,
              EventCode.RC_STATE,
              Level.ERROR,
              "to",
              "listener_skipped",
              "reason",
              "no_server"
          );
        } else {
          // The old listener is destroyed before a new one is built, so two never listen at once.
          CloudListener cloudListener = session.cloudListener;
          if (cloudListener != null) {
            cloudListener.destroy();
            session.cloudListener = null;
          }
          try {
            session.cloudListener = new CloudListener(vncData.cloudAddress,
                vncData.cloudPassword,
                server.getConnectionHandler(),
                session);
            EventLogger.logSimple(Tag.NET, EventCode.RC_STATE, "to", "listener_created");
          } catch (Library.VncException e) {
            EventLogger.logWithTwoPairs(Tag.NET,
                EventCode.RC_STATE,
                Level.ERROR,
                "to",
                "listener_failed",
                "cause",
                e.getClass().getSimpleName());
          }
          // No listener after the attempt means cloud access is unavailable, so the session shuts
          // down.
          if (session.cloudListener == null) {
            session.shutdown(true);
          } else {
            VncSession vncSession = session.controller;
            if (vncSession != null && !vncSession.stopped) {
              // Cancel any earlier poll so recreating the listener never stacks polling loops.
              LambdaSubscriber pending = vncSession.pendingSubscriber;
              if (pending != null) {
                SubscriptionHelper.cancel(pending);
              }
              VNCData sessionData = vncSession.vncData;
              if (sessionData != null) {
                String uuid = sessionData.UUID;
                RemoteRepositoryImpl remoteRepository = (RemoteRepositoryImpl) vncSession
                    .remoteRepository;
                RemoteActionFunction fetchAction = new RemoteActionFunction(remoteRepository, uuid, 1);
                LambdaSubscriber subscriber = new LambdaSubscriber(
                    new VncActionHandler(vncSession, 2),
                    new VncActionHandler(vncSession, 3),
                    Functions.EMPTY_ACTION, FlowableInternalHelper.RequestMax.INSTANCE);
                // First poll one hour after start, then hourly; a failed one is tried again an
                // hour later.
                Flowable.interval(3600L, 3600L, TimeUnit.SECONDS, Schedulers.computation())
                    .flatMapSingle(tick -> (Single<String>) fetchAction.invoke(tick))
                    .retryWhen(RenewPasswordRetry.INSTANCE::invoke)
                    .subscribeOn(vncSession.schedulerProvider.io())
                    .observeOn(vncSession.schedulerProvider.mainThread())
                    .subscribe(subscriber);
                // Stored so the next recreation can cancel it.
                vncSession.pendingSubscriber = subscriber;
              }
            }
          }
        }
        break;
      }
    }
  }
}
