package app.injection;

import app.mdm2.ApiServiceFactory;
import bindings.DeviceServiceFactory;
import bindings.InstanceProvider;

import comms.CommsFactory;
import communication.PlayerCommunication;
import comms.UtilsAnalytics;

import factories.CompositeFactory;
import factories.DataSourceFactory;
import factories.SettingsFactory;

import app.mdm.ApiServiceProvider;
import app.mdm.HttpClientProvider;
import app.mdm.MainRepository;
import app.mdm.RemoteRepository;
import app.mdm.ServiceDependencyFactory;

import modules.AppModule;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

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
 * Root object graph. The constructor wires every provider, inject() fills the App's fields, and
 * injectorMap() supplies the per-class injectors.
 */
public final class AppComponent implements AndroidInjector<App> {
    public final App app;
    public final InstanceProvider appModule;
    public final ServiceFactory appFactory;
    public final ProviderFactory appServiceInjector;
    public final Provider appBluetoothProvider;
    public final Provider locationApiProvider;
    public final Provider gsonProvider;
    public final Provider appApiKeyProvider;
    public final Provider mdmUrlResolverProvider;
    public final Provider encryptionProvider;
    public final Provider appDependenciesProvider;
    public final Provider loggingEnabledProvider;
    public final Provider locationProvider;
    public final Provider mainRepositoryProvider;
    public final Provider mdmProvider;
    public final ProviderFactory mediaProjectionRequestActivityInjector;
    public final Provider configPollerProvider;
    public final Provider mediaProjectionControllerProvider;
    public final Provider melrizoCommunicationProvider;
    public final ProviderFactory melrizoCommunicationReceiverInjector;
    public final ProviderFactory packageInstallReceiverInjector;
    public final Provider playerWatchdogProvider;
    public final Provider preferencesProvider;
    public final ProviderFactory rebootCompleteReceiverInjector;
    /**
     * Field initializers run before the constructor body, so self already refers to this when the
     * ProviderFactory instances below are built.
     */
    public final AppComponent self = this;
    public final Provider remoteApiClientProvider;
    public final Provider remoteRepositoryProvider;
    public final Provider urlResolverProvider;
    public final Provider schedulerProvider;
    public final ProviderFactory sdCardReceiverInjector;
    public final Provider uploadServiceProvider;
    public final Provider loggingInterceptorProvider;
    public final Provider mdmApiProvider;
    public final Provider mdmApiClientsProvider;
    public final Provider googleGeolocationApiProvider;
    public final Provider utilsAnalyticProvider;
    public final Provider wifiFallbackProvider;
    public final Provider wifiRecoveryProvider;
    public final Provider vncProvider;
    public final Provider wireGuardProvider;
    public final Provider uiWatchdogProvider;
    public final Provider autoConfigScannerProvider;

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
        this.loggingEnabledProvider = DoubleCheck.provider(new SettingsFactory(settingsModule, 1));

        // Everything below needs app. A null app skips straight to the throw at the end, so the
        // only path that returns has every final field assigned.
        if (app != null) {
            // appFactory uses ServiceFactory index 1, which returns the App itself.
            // DelegatingFactory relies on this to obtain a Context.
            this.appModule = new InstanceProvider(2, app);
            this.appFactory = new ServiceFactory(baseModule, this.appModule, 1);
            // Order matters: each provider takes sources assigned on earlier lines, so a line
            // cannot move above the ones it reads.
            this.preferencesProvider = DoubleCheck.provider(new CommsFactory(this.appFactory, 1));
            this.gsonProvider = DoubleCheck.provider(new SimpleFactory(baseModule, 0));
            this.mainRepositoryProvider = DoubleCheck.provider(new ApiServiceProvider(this.preferencesProvider, this.gsonProvider));
            // ServiceFactory index 0 builds the AesDecryptor.
            this.encryptionProvider = DoubleCheck.provider(new ServiceFactory(baseModule, this.appModule, 0));
            // The three-argument DelegatingFactory runs index 0, which combines the App and the
            // AesDecryptor into an AppApiKey.
            this.appApiKeyProvider = DoubleCheck.provider(new DelegatingFactory(baseModule, this.appModule, this.encryptionProvider));
            this.urlResolverProvider = DoubleCheck.provider(new InstanceProvider(1, this.preferencesProvider));
            Provider httpLogEnabledProvider = DoubleCheck.provider(new SettingsFactory(settingsModule, 0));
            this.loggingInterceptorProvider = DoubleCheck.provider(new HttpClientProvider(remoteModule, httpLogEnabledProvider));

            Provider remoteControlApiProvider = DoubleCheck.provider(new DataSourceFactory(remoteModule, this.gsonProvider, this.urlResolverProvider, this.loggingInterceptorProvider));
            Provider remoteControlRepositoryProvider = DoubleCheck.provider(new DataSourceFactory(this.gsonProvider, this.appApiKeyProvider, remoteControlApiProvider));
            this.remoteRepositoryProvider = DoubleCheck.provider(new HttpClientProvider(remoteControlRepositoryProvider, 0));
            this.melrizoCommunicationProvider = DoubleCheck.provider(new CommsFactory(this.appFactory, 0));
            this.schedulerProvider = DoubleCheck.provider(new SimpleFactory(baseModule, 1));
            Provider bluetoothManagerProvider = DoubleCheck.provider(new CommsFactory(baseModule, this.appFactory, 2));
            this.appBluetoothProvider = DoubleCheck.provider(new RemoteApiProvider(this.appFactory, this.schedulerProvider, this.mainRepositoryProvider, this.encryptionProvider, this.melrizoCommunicationProvider, bluetoothManagerProvider));
            this.wifiFallbackProvider = DoubleCheck.provider(new MonitorFactory(this.appFactory, this.schedulerProvider, this.mainRepositoryProvider, this.appModule, 1));
            this.wifiRecoveryProvider = DoubleCheck.provider(new ServiceProvider(this.appFactory, this.schedulerProvider, 1));
            this.mediaProjectionControllerProvider = DoubleCheck.provider(new ServiceProvider(this.appFactory, this.schedulerProvider, 0));

            Provider powerManagerProvider = DoubleCheck.provider(new CommsFactory(baseModule, this.appFactory, 3));
            // The two-argument DelegatingFactory runs index 1. It takes the Context from
            // appFactory and needs powerManagerProvider to yield a PowerManager, then builds a
            // VncServerSession from both.
            Provider serverProvider = DoubleCheck.provider(new DelegatingFactory(this.appFactory, powerManagerProvider));
            this.vncProvider = DoubleCheck.provider(new VncSessionFactory(this.appModule, this.schedulerProvider, this.remoteRepositoryProvider, this.mediaProjectionControllerProvider, serverProvider));
            this.locationApiProvider = DoubleCheck.provider(new ApiServiceFactory(remoteModule, this.gsonProvider, this.urlResolverProvider, this.loggingInterceptorProvider, 2));
            this.mdmApiProvider = DoubleCheck.provider(new ApiServiceFactory(remoteModule, this.gsonProvider, this.urlResolverProvider, this.loggingInterceptorProvider, 1));
            this.googleGeolocationApiProvider = DoubleCheck.provider(new CompositeFactory(remoteModule, this.gsonProvider, this.loggingInterceptorProvider));
            this.mdmApiClientsProvider = DoubleCheck.provider(new ApiServiceFactory(this.appApiKeyProvider, this.preferencesProvider, this.gsonProvider));
            this.remoteApiClientProvider = DoubleCheck.provider(new RemoteApiProvider(this.gsonProvider, this.appApiKeyProvider, this.locationApiProvider, this.mdmApiProvider, this.googleGeolocationApiProvider, this.mdmApiClientsProvider));
            // Index 3 falls through to ServiceFactory's default case and produces an AppHolder.
            Provider appHolderProvider = DoubleCheck.provider(new ServiceFactory(this.appModule, 3));
            this.wireGuardProvider = DoubleCheck.provider(new ProvisionerFactory(this.appModule, this.schedulerProvider, this.preferencesProvider, this.remoteApiClientProvider, appHolderProvider, this.urlResolverProvider, this.mdmApiClientsProvider));
            Provider endpointProvider = DoubleCheck.provider(new InstanceProvider(0, this.urlResolverProvider));
            this.mdmUrlResolverProvider = DoubleCheck.provider(new DeviceServiceFactory(this.schedulerProvider, this.gsonProvider, this.mdmApiClientsProvider, endpointProvider));
            Provider uploadHttpLogEnabledProvider = DoubleCheck.provider(new SettingsFactory(settingsModule, 2));
            Provider uploadApiProvider = DoubleCheck.provider(new ApiServiceProvider(remoteModule, this.gsonProvider, uploadHttpLogEnabledProvider));
            this.uploadServiceProvider = DoubleCheck.provider(new HttpClientProvider(uploadApiProvider, 1));
            this.appDependenciesProvider = DoubleCheck.provider(new ServiceDependencyFactory(this.appFactory, this.schedulerProvider, this.melrizoCommunicationProvider, 0));

            // Index 2 builds a ScreenshotManager from the application context.
            Provider screenshotManagerProvider = DoubleCheck.provider(new ServiceFactory(this.appModule, 2));
            this.mdmProvider = DoubleCheck.provider(new VpnManagerProvider(this.appModule, this.schedulerProvider, this.mdmUrlResolverProvider, this.uploadServiceProvider, this.appDependenciesProvider, this.melrizoCommunicationProvider, this.mediaProjectionControllerProvider, this.wireGuardProvider, this.remoteApiClientProvider, this.mainRepositoryProvider, screenshotManagerProvider));
            this.locationProvider = DoubleCheck.provider(new ServiceDependencyFactory(this.appFactory, this.schedulerProvider, this.remoteApiClientProvider, 1));
            this.utilsAnalyticProvider = DoubleCheck.provider(new ServiceDependencyFactory(this.appModule, this.mainRepositoryProvider, this.schedulerProvider, 2));
            this.playerWatchdogProvider = DoubleCheck.provider(new DeviceServiceFactory(this.appFactory, this.schedulerProvider, this.utilsAnalyticProvider, this.appModule));
            this.uiWatchdogProvider = DoubleCheck.provider(new MonitorFactory(this.appFactory, this.schedulerProvider, this.utilsAnalyticProvider, this.appModule, 0));
            this.configPollerProvider = DoubleCheck.provider(new CompositeFactory(this.remoteApiClientProvider, this.schedulerProvider));
            this.autoConfigScannerProvider = DoubleCheck.provider(AutoConfigScanner_Factory.create(this.mdmProvider, this.gsonProvider));
            // Returning here leaves the throw reachable only when app is null.
            return;
        }
        throw new NullPointerException("instance cannot be null");
    }

    @Override
    public final void inject(App app) {
        DaggerApplication_MembersInjector.injectAndroidInjector(app, injectorMap());
        app.logEnable = (Boolean) this.loggingEnabledProvider.get();
        app.mainRepository = (MainRepository) this.mainRepositoryProvider.get();
        app.remoteRepository = (RemoteRepository) this.remoteRepositoryProvider.get();
        app.melrizoCommunication = (PlayerCommunication) this.melrizoCommunicationProvider.get();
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
    public final DispatchingAndroidInjector<Object> injectorMap() {
        // The constant 6 must equal the number of put() calls below, because the builder is sized
        // with it.
        ImmutableMap.Builder<Class<?>, Provider<AndroidInjector.Factory<?>>> builder = ImmutableMap.builderWithExpectedSize(6);
        builder.put(AppService.class, this.appServiceInjector);
        builder.put(RebootCompleteReceiver.class, this.rebootCompleteReceiverInjector);
        builder.put(MelrizoCommunicationReceiver.class, this.melrizoCommunicationReceiverInjector);
        builder.put(PackageInstallReceiver.class, this.packageInstallReceiverInjector);
        builder.put(SdCardReceiver.class, this.sdCardReceiverInjector);
        builder.put(MediaProjectionRequestActivity.class, this.mediaProjectionRequestActivityInjector);
        ImmutableMap<Class<?>, Provider<AndroidInjector.Factory<?>>> injectors = builder.buildOrThrow();
        // The second map is always empty; only the six class keys are registered.
        ImmutableMap<String, Provider<AndroidInjector.Factory<?>>> empty = ImmutableMap.of();
        return DispatchingAndroidInjector_Factory.newInstance(injectors, empty);
    }
}
