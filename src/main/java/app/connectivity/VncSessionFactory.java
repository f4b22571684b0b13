package app.connectivity;

import android.content.Context;

import app.mdm.RemoteRepository;

import com.melrizo.androidutils.service.MediaProjectionController;

import javax.inject.Provider;

import scheduling.SchedulerProvider;

/** Makes the VncSession from the App, the schedulers, the remote repository, the projection controller and the server session. */
public final class VncSessionFactory implements Provider<Object> {
    private final Provider<?> app;
    private final Provider<?> schedulerProvider;
    private final Provider<?> remoteRepository;
    private final Provider<?> mediaProjectionController;
    private final Provider<?> serverSession;

    public VncSessionFactory(Provider<?> app, Provider<?> schedulerProvider, Provider<?> remoteRepository,
            Provider<?> mediaProjectionController, Provider<?> serverSession) {
        this.app = app;
        this.schedulerProvider = schedulerProvider;
        this.remoteRepository = remoteRepository;
        this.mediaProjectionController = mediaProjectionController;
        this.serverSession = serverSession;
    }

    @Override
    public Object get() {
        return new VncSession((Context) app.get(), (SchedulerProvider) schedulerProvider.get(),
                (RemoteRepository) remoteRepository.get(), (MediaProjectionController) mediaProjectionController.get(),
                (VncServerSession) serverSession.get());
    }
}
