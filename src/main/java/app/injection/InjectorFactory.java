package app.injection;

import com.melrizo.androidutils.AppService;

import dagger.android.AndroidInjector;

import com.melrizo.androidutils.receiver.MelrizoCommunicationReceiver;
import com.melrizo.androidutils.receiver.PackageInstallReceiver;
import com.melrizo.androidutils.receiver.RebootCompleteReceiver;
import com.melrizo.androidutils.receiver.SdCardReceiver;
import com.melrizo.androidutils.ui.MediaProjectionRequestActivity;

/**
 * The index names the target type: 0 AppService, 1 MediaProjectionRequestActivity, 2
 * MelrizoCommunicationReceiver, 3 PackageInstallReceiver, 4 RebootCompleteReceiver, and any
 * other value SdCardReceiver. This differs from AppComponent's order, and ProviderFactory converts
 * between them.
 */
public final class InjectorFactory implements AndroidInjector.Factory<Object> {
    public final int index;
    public final AppComponent self;

    public InjectorFactory(
            AppComponent appComponent,
            int index) {
        this.index = index;
        this.self = appComponent;
    }

    @Override
    public final AndroidInjector<Object> create(Object instance) {
        switch (this.index) {
            case 0:
                // The cast is the only check on instance, so any other type throws ClassCastException.
                // SubcomponentInjector receives the same index as the case, and the default case
                // passes 5.
                AppService appService = (AppService) instance;
                return new SubcomponentInjector(this.self, 0);
            case 1:
                MediaProjectionRequestActivity mediaProjectionRequestActivity = (MediaProjectionRequestActivity) instance;
                return new SubcomponentInjector(this.self, 1);
            case 2:
                MelrizoCommunicationReceiver melrizoCommunicationReceiver = (MelrizoCommunicationReceiver) instance;
                return new SubcomponentInjector(this.self, 2);
            case 3:
                PackageInstallReceiver packageInstallReceiver = (PackageInstallReceiver) instance;
                return new SubcomponentInjector(this.self, 3);
            case 4:
                RebootCompleteReceiver rebootCompleteReceiver = (RebootCompleteReceiver) instance;
                return new SubcomponentInjector(this.self, 4);
            default:
                SdCardReceiver sdCardReceiver = (SdCardReceiver) instance;
                return new SubcomponentInjector(this.self, 5);
        }
    }
}
