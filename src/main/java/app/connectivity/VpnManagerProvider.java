package app.connectivity;

import app.mdm.MainRepository;

import bindings.InstanceProvider;

import com.google.gson.Gson;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.data.remote.RemoteApiClient;

import communication.PlayerCommunication;

import javax.inject.Provider;

import scheduling.SchedulerProvider;

/** Builds the MDM service (AppContextHolder) from the graph. */
public final class VpnManagerProvider implements Provider<Object> {
    private final InstanceProvider app;
    private final Provider<?> scheduler;
    private final Provider<?> urlResolver;
    private final Provider<?> communication;
    private final Provider<?> remoteApi;
    private final Provider<?> mainRepository;

    public VpnManagerProvider(InstanceProvider app, Provider<?> scheduler, Provider<?> urlResolver, Provider<?> sharedPreferences,
                              Provider<?> appDependencies, Provider<?> communication, Provider<?> networkMonitor,
                              Provider<?> secureLink, Provider<?> remoteApi, Provider<?> mainRepository, Provider<?> screenshots) {
        this.app = app;
        this.scheduler = scheduler;
        this.urlResolver = urlResolver;
        this.communication = communication;
        this.remoteApi = remoteApi;
        this.mainRepository = mainRepository;
    }

    @Override
    public Object get() {
        return new AppContextHolder((App) app.instance, (SchedulerProvider) scheduler.get(), (MainRepository) mainRepository.get(),
                (PlayerCommunication) communication.get(), (MdmUrlResolver) urlResolver.get(),
                ((RemoteApiClient) remoteApi.get()).socketSignatureProvider, new Gson());
    }
}
