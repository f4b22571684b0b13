package app.injection;

import app.connectivity.AppContextHolder;
import app.connectivity.BluetoothController;
import app.connectivity.ConfigPoller;
import app.connectivity.GeoConfigLoader;
import app.connectivity.SecureLinkController;
import app.connectivity.VncSession;
import app.connectivity.WifiFallbackController;
import app.mdm.MainRepository;

import com.google.gson.Gson;
import com.melrizo.androidutils.AppService;
import com.melrizo.androidutils.provisioning.AutoConfigScanner;
import com.melrizo.androidutils.receiver.MelrizoCommunicationReceiver;
import com.melrizo.androidutils.receiver.RebootCompleteReceiver;
import com.melrizo.androidutils.receiver.SdCardReceiver;
import com.melrizo.androidutils.service.MediaProjectionController;
import com.melrizo.androidutils.ui.MediaProjectionRequestActivity;

import comms.UtilsAnalytics;
import communication.PlayerCommunication;

import dagger.android.AndroidInjector;

import settings.prefs.ServerTypePrefs;

/**
 * Fills the @Inject fields of one component class from the graph; the index follows InjectorFactory
 * (0 AppService, 1 MediaProjectionRequestActivity, 2 MelrizoCommunicationReceiver,
 * 3 PackageInstallReceiver, 4 RebootCompleteReceiver, 5 SdCardReceiver).
 */
public final class SubcomponentInjector implements AndroidInjector<Object> {
    private final AppComponent c;
    private final int index;

    public SubcomponentInjector(AppComponent component, int index) {
        this.c = component;
        this.index = index;
    }

    @Override
    public void inject(Object instance) {
        switch (index) {
            case 0: {
                AppService s = (AppService) instance;
                s.app = c.app;
                s.mdmService = (AppContextHolder) c.mdmProvider.get();
                s.utilsAnalytic = (UtilsAnalytics) c.utilsAnalyticProvider.get();
                s.locationService = (GeoConfigLoader) c.locationProvider.get();
                s.deviceConfigPoller = (ConfigPoller) c.configPollerProvider.get();
                s.appBluetoothService = (BluetoothController) c.appBluetoothProvider.get();
                s.vncService = (VncSession) c.vncProvider.get();
                s.wireGuardService = (SecureLinkController) c.wireGuardProvider.get();
                s.wifiFallbackService = (WifiFallbackController) c.wifiFallbackProvider.get();
                s.mainRepository = (MainRepository) c.mainRepositoryProvider.get();
                s.localDataSource = (ServerTypePrefs) c.preferencesProvider.get();
                break;
            }
            case 1:
                ((MediaProjectionRequestActivity) instance).setMediaProjectionController(
                        (MediaProjectionController) c.mediaProjectionControllerProvider.get());
                break;
            case 2: {
                MelrizoCommunicationReceiver r = (MelrizoCommunicationReceiver) instance;
                r.app = c.app;
                r.gson = (Gson) c.gsonProvider.get();
                r.mainRepository = (MainRepository) c.mainRepositoryProvider.get();
                r.melrizoCommunication = (PlayerCommunication) c.melrizoCommunicationProvider.get();
                break;
            }
            case 3:
                break;
            case 4: {
                RebootCompleteReceiver r = (RebootCompleteReceiver) instance;
                r.mainRepository = (MainRepository) c.mainRepositoryProvider.get();
                r.utilsAnalytic = (UtilsAnalytics) c.utilsAnalyticProvider.get();
                r.app = c.app;
                break;
            }
            default:
                ((SdCardReceiver) instance).autoConfigScanner = (AutoConfigScanner) c.autoConfigScannerProvider.get();
                break;
        }
    }
}
