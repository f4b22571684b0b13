package app.connectivity;

import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.remote.MdmUrlResolver;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import scheduling.SchedulerProvider;
import settings.prefs.ServerTypePrefs;
import app.mdm2.MdmApiClients;
import app.mdm2.ProviderFactory;
import Z3.a_2;
import m3.b_2;
import m3.c;

/**
 * Creates a new SecureLinkController on every get(). Nothing is cached here.
 */
public final class ProvisionerFactory implements b_2 {
    public final ProviderFactory provider;
    public final a_2 schedulerProvider;
    public final a_2 settingsStore;
    public final a_2 restService;
    public final c deviceStore;
    public final a_2 remoteStore;
    public final a_2 authStore;

    public ProvisionerFactory(ProviderFactory provider, a_2 schedulerProvider, a_2 settingsStore, a_2 restService, c deviceStore, a_2 remoteStore, a_2 authStore) {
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
        App app = (App) this.provider.source;
        SchedulerProvider schedulerProvider = (SchedulerProvider) this.schedulerProvider.get();
        ServerTypePrefs serverTypePrefs = (ServerTypePrefs) this.settingsStore.get();
        RemoteApiClient remoteApiClient = (RemoteApiClient) this.restService.get();
        AppHolder appHolder = (AppHolder) this.deviceStore.get();
        MdmUrlResolver mdmUrlResolver = (MdmUrlResolver) this.remoteStore.get();
        MdmApiClients mdmApiClients = (MdmApiClients) this.authStore.get();
        return new SecureLinkController(app, serverTypePrefs, remoteApiClient.mdmApi, mdmApiClients::selectApi);
    }
}
