package app.connectivity;

import app.mdm.MainRepository;

import bindings.InstanceProvider;

import com.google.gson.Gson;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.data.remote.RemoteApiClient;

import com.melrizo.androidutils.service.MediaProjectionController;

import communication.PlayerCommunication;

import javax.inject.Provider;

import scheduling.SchedulerProvider;

import screenshot.ScreenshotManager;

import upload.UploadService;

/** Builds the MDM service (AppContextHolder) from the graph. */
public final class VpnManagerProvider implements Provider<Object> {
    private final InstanceProvider app;
    private final Provider<?> scheduler;
    private final Provider<?> urlResolver;
    private final Provider<?> communication;
    private final Provider<?> remoteApi;
    private final Provider<?> mainRepository;
    private final Provider<?> uploads;
    private final Provider<?> projections;
    private final Provider<?> screenshots;

    public VpnManagerProvider(InstanceProvider app, Provider<?> scheduler, Provider<?> urlResolver, Provider<?> uploads,
                              Provider<?> appDependencies, Provider<?> communication, Provider<?> projections,
                              Provider<?> secureLink, Provider<?> remoteApi, Provider<?> mainRepository, Provider<?> screenshots) {
        this.app = app;
        this.scheduler = scheduler;
        this.urlResolver = urlResolver;
        this.communication = communication;
        this.remoteApi = remoteApi;
        this.mainRepository = mainRepository;
        this.uploads = uploads;
        this.projections = projections;
        this.screenshots = screenshots;
    }

    @Override
    public Object get() {
        AppContextHolder holder = new AppContextHolder((App) app.instance, (SchedulerProvider) scheduler.get(),
                (MainRepository) mainRepository.get(), (PlayerCommunication) communication.get(), (MdmUrlResolver) urlResolver.get(),
                ((RemoteApiClient) remoteApi.get()).socketSignatureProvider, new Gson());
        holder.uploadService = (UploadService) uploads.get();
        holder.projectionController = (MediaProjectionController) projections.get();
        holder.screenshotManager = (ScreenshotManager) screenshots.get();
        return holder;
    }
}
