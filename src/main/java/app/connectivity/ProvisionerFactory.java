package app.connectivity;

import javax.inject.Provider;

import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import scheduling.SchedulerProvider;
import settings.prefs.ServerTypePrefs;
import app.mdm2.MdmApiClients;
import bindings.InstanceProvider;

/**
 * Creates a new SecureLinkController on every get(). Nothing is cached here.
 */
public final class ProvisionerFactory implements Provider<Object> {
    public final InstanceProvider provider;
    public final Provider<?> schedulerProvider;
    public final Provider<?> settingsStore;
    public final Provider<?> restService;
    public final Provider<?> deviceStore;
    public final Provider<?> remoteStore;
    public final Provider<?> authStore;

    public ProvisionerFactory(InstanceProvider provider, Provider<?> schedulerProvider, Provider<?> settingsStore, Provider<?> restService, Provider<?> deviceStore, Provider<?> remoteStore, Provider<?> authStore) {
        this.provider = provider;
        this.schedulerProvider = schedulerProvider;
        this.settingsStore = settingsStore;
        this.restService = restService;
        this.deviceStore = deviceStore;
        this.remoteStore = remoteStore;
        this.authStore = authStore;
    }

    /**
     * The field names do not match the types they yield. settingsStore supplies ServerTypePrefs,
     * deviceStore supplies AppHolder, remoteStore supplies MdmUrlResolver and authStore supplies
     * MdmApiClients. A type mismatch throws ClassCastException. app is read from provider.source
     * directly, not through get().
     */
    @Override
    public final Object get() {
        App app = (App) this.provider.instance;
        SchedulerProvider schedulerProvider = (SchedulerProvider) this.schedulerProvider.get();
        ServerTypePrefs serverTypePrefs = (ServerTypePrefs) this.settingsStore.get();
        RemoteApiClient remoteApiClient = (RemoteApiClient) this.restService.get();
        AppHolder appHolder = (AppHolder) this.deviceStore.get();
        MdmUrlResolver mdmUrlResolver = (MdmUrlResolver) this.remoteStore.get();
        MdmApiClients mdmApiClients = (MdmApiClients) this.authStore.get();
        return new SecureLinkController(app, serverTypePrefs, remoteApiClient.mdmApi, mdmApiClients::selectApi);
    }
}
