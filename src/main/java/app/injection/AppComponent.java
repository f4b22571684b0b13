package app.injection;

import app.mdm2.ApiServiceFactory;
import bindings.DeviceServiceFactory;
import bindings.InstanceProvider;

import comms.CommsFactory;
import comms.OptisignsCommunication;
import comms.UtilsAnalytics;

import factories.CompositeFactory;
import factories.DataSourceFactory;
import factories.SettingsFactory;

import app.mdm.ApiServiceProvider;
import app.mdm.HttpClientProvider;
import app.mdm.MainRepository;
import app.mdm.RemoteRepository;
import mdm.ServiceDependencyFactory;

import modules.AppModule;

import preconditions.CollectionChecks;

import provision.CachingSources;
import provision.ObjectSource;

import remote.RemoteModule;

import scheduling.SchedulerProvider;

import app.connectivity.AppContextHolder;
import app.connectivity.BluetoothController;
import app.connectivity.DebounceWatchdog;
import app.connectivity.GeoConfigLoader;
import services.MonitorFactory;
import app.connectivity.ProvisionerFactory;
import app.connectivity.RebootWatchdog;
import app.connectivity.SecureLinkController;
import services.ServiceProvider;
import app.connectivity.VncSession;
import app.connectivity.VncSessionFactory;
import app.connectivity.VpnManagerProvider;
import app.connectivity.WifiFallbackController;
import app.connectivity.WifiRecovery;

import settings.SettingsModule;

import com.google.common.collect.ImmutableMap;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.AppService;
import com.melrizo.androidutils.data.remote.RemoteApiProvider;
import com.melrizo.androidutils.provisioning.AutoConfigScanner_Factory;
import com.melrizo.androidutils.receiver.MelrizoCommunicationReceiver;
import com.melrizo.androidutils.receiver.PackageInstallReceiver;
import com.melrizo.androidutils.receiver.RebootCompleteReceiver;
import com.melrizo.androidutils.receiver.SdCardReceiver;
import com.melrizo.androidutils.ui.MediaProjectionRequestActivity;

/**
 * Root object graph. The constructor wires every provider, a() fills the App's fields, and
 * injectorMap() supplies the per-class injectors.
 */
public final class AppComponent implements dagger.android.a_2 {
    public final App app;
    public final InstanceProvider appModule;
    public final ServiceFactory appFactory;
    public final ProviderFactory appServiceInjector;
    public final ObjectSource appBluetoothProvider;
    public final ObjectSource dataSourceProvider;
    public final ObjectSource clockProvider;
    public final ObjectSource cryptoProvider;
    public final ObjectSource deviceInfoProvider;
    public final ObjectSource encryptionProvider;
    public final ObjectSource alarmProvider;
    public final ObjectSource loggingEnabledProvider;
    public final ObjectSource locationProvider;
    public final ObjectSource mainRepositoryProvider;
    public final ObjectSource mdmProvider;
    public final ProviderFactory mediaProjectionRequestActivityInjector;
    public final ObjectSource mediaProvider;
    public final ObjectSource networkMonitorProvider;
    public final ObjectSource melrizoCommunicationProvider;
    public final ProviderFactory melrizoCommunicationReceiverInjector;
    public final ProviderFactory packageInstallReceiverInjector;
    public final ObjectSource playerWatchdogProvider;
    public final ObjectSource preferencesProvider;
    public final ProviderFactory rebootCompleteReceiverInjector;
    /**
     * Field initializers run before the constructor body, so self already refers to this when the
     * ProviderFactory instances below are built.
     */
    public final AppComponent self = this;
    public final ObjectSource remoteDataProvider;
    public final ObjectSource remoteRepositoryProvider;
    public final ObjectSource retrofitProvider;
    public final ObjectSource schedulerProvider;
    public final ProviderFactory sdCardReceiverInjector;
    public final ObjectSource sharedPreferencesProvider;
    public final ObjectSource storageProvider;
    public final ObjectSource syncServiceProvider;
    public final ObjectSource tokenProvider;
    public final ObjectSource uiTaskProvider;
    public final ObjectSource utilsAnalyticProvider;
    public final ObjectSource wifiFallbackProvider;
    public final ObjectSource wifiRecoveryProvider;
    public final ObjectSource vncProvider;
    public final ObjectSource wireGuardProvider;
    public final ObjectSource uiWatchdogProvider;
    public final ObjectSource autoConfigScannerProvider;

    public AppComponent(AppModule baseModule, SettingsModule settingsModule, RemoteModule remoteModule, App app) {
        this.app = app;

        // Indices 0 to 5 must line up with the ProviderFactory switch and with the classes
        // registered in injectorMap.
        this.appServiceInjector = new ProviderFactory(this, 0);
        this.rebootCompleteReceiverInjector = new ProviderFactory(this, 1);
        this.melrizoCommunicationReceiverInjector = new ProviderFactory(this, 2);
        this.packageInstallReceiverInjector = new ProviderFactory(this, 3);
        this.sdCardReceiverInjector = new ProviderFactory(this, 4);
        this.mediaProjectionRequestActivityInjector = new ProviderFactory(this, 5);
        // Built before the null check because it depends only on settingsModule.
        this.loggingEnabledProvider = CachingSources.cached(new SettingsFactory(settingsModule, 1));

        // Everything below needs app. A null app skips straight to the throw at the end, so the
        // only path that returns has every final field assigned.
        if (app != null) {
            // appFactory uses ServiceFactory index 1, which returns the App itself.
            // DelegatingFactory relies on this to obtain a Context.
            this.appModule = new InstanceProvider(2, app);
            this.appFactory = new ServiceFactory(baseModule, this.appModule, 1);
            // Order matters: each provider takes sources assigned on earlier lines, so a line
            // cannot move above the ones it reads.
            this.preferencesProvider = CachingSources.cached(new CommsFactory(this.appFactory, 1));
            this.clockProvider = CachingSources.cached(new SimpleFactory(baseModule, 0));
            this.mainRepositoryProvider = CachingSources.cached(new ApiServiceProvider(this.preferencesProvider, this.clockProvider));
            // ServiceFactory index 0 builds the AesDecryptor.
            this.encryptionProvider = CachingSources.cached(new ServiceFactory(baseModule, this.appModule, 0));
            // The three-argument DelegatingFactory runs index 0, which combines the App and the
            // AesDecryptor into an AppApiKey.
            this.cryptoProvider = CachingSources.cached(new DelegatingFactory(baseModule, this.appModule, this.encryptionProvider));
            this.retrofitProvider = CachingSources.cached(new InstanceProvider(1, this.preferencesProvider));
            ObjectSource contextProvider = CachingSources.cached(new SettingsFactory(settingsModule, 0));
            this.storageProvider = CachingSources.cached(new HttpClientProvider(remoteModule, contextProvider));

            ObjectSource dataSourceFactory = CachingSources.cached(new DataSourceFactory(remoteModule, this.clockProvider, this.retrofitProvider, this.storageProvider));
            ObjectSource remoteSourceFactory = CachingSources.cached(new DataSourceFactory(this.clockProvider, this.cryptoProvider, dataSourceFactory));
            this.remoteRepositoryProvider = CachingSources.cached(new HttpClientProvider(remoteSourceFactory, 0));
            this.melrizoCommunicationProvider = CachingSources.cached(new CommsFactory(this.appFactory, 0));
            this.schedulerProvider = CachingSources.cached(new SimpleFactory(baseModule, 1));
            ObjectSource socketSignatureProvider = CachingSources.cached(new CommsFactory(baseModule, this.appFactory, 2));
            this.appBluetoothProvider = CachingSources.cached(new RemoteApiProvider(this.appFactory, this.schedulerProvider, this.mainRepositoryProvider, this.encryptionProvider, this.melrizoCommunicationProvider, socketSignatureProvider));
            this.wifiFallbackProvider = CachingSources.cached(new MonitorFactory(this.appFactory, this.schedulerProvider, this.mainRepositoryProvider, this.appModule, 1));
            this.wifiRecoveryProvider = CachingSources.cached(new ServiceProvider(this.appFactory, this.schedulerProvider, 1));
            this.networkMonitorProvider = CachingSources.cached(new ServiceProvider(this.appFactory, this.schedulerProvider, 0));

            ObjectSource serverFactoryProvider = CachingSources.cached(new CommsFactory(baseModule, this.appFactory, 3));
            // The two-argument DelegatingFactory runs index 1. It takes the Context from
            // appFactory and needs serverFactoryProvider to yield a PowerManager, then builds a
            // VncServerSession from both.
            ObjectSource serverProvider = CachingSources.cached(new DelegatingFactory(this.appFactory, serverFactoryProvider));
            this.vncProvider = CachingSources.cached(new VncSessionFactory(this.appModule, this.schedulerProvider, this.remoteRepositoryProvider, this.networkMonitorProvider, serverProvider));
            this.dataSourceProvider = CachingSources.cached(new ApiServiceFactory(remoteModule, this.clockProvider, this.retrofitProvider, this.storageProvider, 2));
            this.syncServiceProvider = CachingSources.cached(new ApiServiceFactory(remoteModule, this.clockProvider, this.retrofitProvider, this.storageProvider, 1));
            this.uiTaskProvider = CachingSources.cached(new CompositeFactory(remoteModule, this.clockProvider, this.storageProvider));
            this.tokenProvider = CachingSources.cached(new ApiServiceFactory(this.cryptoProvider, this.preferencesProvider, this.clockProvider));
            this.remoteDataProvider = CachingSources.cached(new RemoteApiProvider(this.clockProvider, this.cryptoProvider, this.dataSourceProvider, this.syncServiceProvider, this.uiTaskProvider, this.tokenProvider));
            // Index 3 falls through to ServiceFactory's default case and produces an AppHolder.
            ObjectSource storeProvider = CachingSources.cached(new ServiceFactory(this.appModule, 3));
            this.wireGuardProvider = CachingSources.cached(new ProvisionerFactory(this.appModule, this.schedulerProvider, this.preferencesProvider, this.remoteDataProvider, storeProvider, this.retrofitProvider, this.tokenProvider));
            ObjectSource endpointProvider = CachingSources.cached(new InstanceProvider(0, this.retrofitProvider));
            this.deviceInfoProvider = CachingSources.cached(new DeviceServiceFactory(this.schedulerProvider, this.clockProvider, this.tokenProvider, endpointProvider));
            ObjectSource apiProvider = CachingSources.cached(new SettingsFactory(settingsModule, 2));
            ObjectSource apiServiceProvider = CachingSources.cached(new ApiServiceProvider(remoteModule, this.clockProvider, apiProvider));
            this.sharedPreferencesProvider = CachingSources.cached(new HttpClientProvider(apiServiceProvider, 1));
            this.alarmProvider = CachingSources.cached(new ServiceDependencyFactory(this.appFactory, this.schedulerProvider, this.melrizoCommunicationProvider, 0));

            // Index 2 builds a ScreenshotManager from the application context.
            ObjectSource mdmServiceSource = CachingSources.cached(new ServiceFactory(this.appModule, 2));
            this.mdmProvider = CachingSources.cached(new VpnManagerProvider(this.appModule, this.schedulerProvider, this.deviceInfoProvider, this.sharedPreferencesProvider, this.alarmProvider, this.melrizoCommunicationProvider, this.networkMonitorProvider, this.wireGuardProvider, this.remoteDataProvider, this.mainRepositoryProvider, mdmServiceSource));
            this.locationProvider = CachingSources.cached(new ServiceDependencyFactory(this.appFactory, this.schedulerProvider, this.remoteDataProvider, 1));
            this.utilsAnalyticProvider = CachingSources.cached(new ServiceDependencyFactory(this.appModule, this.mainRepositoryProvider, this.schedulerProvider, 2));
            this.playerWatchdogProvider = CachingSources.cached(new DeviceServiceFactory(this.appFactory, this.schedulerProvider, this.utilsAnalyticProvider, this.appModule));
            this.uiWatchdogProvider = CachingSources.cached(new MonitorFactory(this.appFactory, this.schedulerProvider, this.utilsAnalyticProvider, this.appModule, 0));
            this.mediaProvider = CachingSources.cached(new CompositeFactory(this.remoteDataProvider, this.schedulerProvider));
            this.autoConfigScannerProvider = CachingSources.cached(AutoConfigScanner_Factory.create(this.mdmProvider, this.clockProvider));
            // Returning here leaves the throw reachable only when app is null.
            return;
        }
        throw new NullPointerException("instance cannot be null");
    }

    @Override
    public final void a(Object obj) {
        App app = (App) obj;
        dagger.android.c.a(app, injectorMap());
        app.logEnable = (Boolean) this.loggingEnabledProvider.get();
        app.mainRepository = (MainRepository) this.mainRepositoryProvider.get();
        app.remoteRepository = (RemoteRepository) this.remoteRepositoryProvider.get();
        app.melrizoCommunication = (OptisignsCommunication) this.melrizoCommunicationProvider.get();
        app.appBluetoothService = (BluetoothController) this.appBluetoothProvider.get();
        app.wifiFallbackService = (WifiFallbackController) this.wifiFallbackProvider.get();
        app.wifiRecoveryService = (WifiRecovery) this.wifiRecoveryProvider.get();
        app.vncService = (VncSession) this.vncProvider.get();
        app.wireGuardService = (SecureLinkController) this.wireGuardProvider.get();
        app.mdmService = (AppContextHolder) this.mdmProvider.get();
        app.locationService = (GeoConfigLoader) this.locationProvider.get();
        app.playerWatchdogService = (DebounceWatchdog) this.playerWatchdogProvider.get();
        app.uiWatchdogService = (RebootWatchdog) this.uiWatchdogProvider.get();
        app.schedulerProvider = (SchedulerProvider) this.schedulerProvider.get();
        app.utilsAnalytic = (UtilsAnalytics) this.utilsAnalyticProvider.get();
    }

    /**
     * A new map is built on every call.
     */
    public final dagger.android.f_2 injectorMap() {
        // The constant 6 must equal the number of b() calls below, because the builder is sized
        // with it.
        CollectionChecks.checkNonNegative(6, "expectedSize");
        com.google.common.collect.a_2 builder = new com.google.common.collect.a_2(6);
        builder.b(AppService.class, this.appServiceInjector);
        builder.b(RebootCompleteReceiver.class, this.rebootCompleteReceiverInjector);
        builder.b(MelrizoCommunicationReceiver.class, this.melrizoCommunicationReceiverInjector);
        builder.b(PackageInstallReceiver.class, this.packageInstallReceiverInjector);
        builder.b(SdCardReceiver.class, this.sdCardReceiverInjector);
        builder.b(MediaProjectionRequestActivity.class, this.mediaProjectionRequestActivityInjector);
        ImmutableMap injectors = builder.a();
        // The second map is always empty; only the six class keys are registered.
        ImmutableMap empty = ImmutableMap.c();
        return new dagger.android.f_2(injectors, empty);
    }
}
