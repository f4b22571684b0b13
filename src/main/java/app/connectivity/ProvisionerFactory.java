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
    public final Provider<?> serverTypePrefs;
    public final Provider<?> remoteApiClient;
    public final Provider<?> appHolder;
    public final Provider<?> mdmUrlResolver;
    public final Provider<?> mdmApiClients;

    public ProvisionerFactory(InstanceProvider provider, Provider<?> schedulerProvider, Provider<?> serverTypePrefs, Provider<?> remoteApiClient, Provider<?> appHolder, Provider<?> mdmUrlResolver, Provider<?> mdmApiClients) {
        this.provider = provider;
        this.schedulerProvider = schedulerProvider;
        this.serverTypePrefs = serverTypePrefs;
        this.remoteApiClient = remoteApiClient;
        this.appHolder = appHolder;
        this.mdmUrlResolver = mdmUrlResolver;
        this.mdmApiClients = mdmApiClients;
    }

    /**
     * A type mismatch throws ClassCastException. app is read from provider.instance directly, not
     * through get().
     */
    @Override
    public final Object get() {
        App app = (App) this.provider.instance;
        SchedulerProvider schedulerProvider = (SchedulerProvider) this.schedulerProvider.get();
        ServerTypePrefs serverTypePrefs = (ServerTypePrefs) this.serverTypePrefs.get();
        RemoteApiClient remoteApiClient = (RemoteApiClient) this.remoteApiClient.get();
        AppHolder appHolder = (AppHolder) this.appHolder.get();
        MdmUrlResolver mdmUrlResolver = (MdmUrlResolver) this.mdmUrlResolver.get();
        MdmApiClients mdmApiClients = (MdmApiClients) this.mdmApiClients.get();
        return new SecureLinkController(app, serverTypePrefs, remoteApiClient.mdmApi, mdmApiClients::selectApi);
    }
}
