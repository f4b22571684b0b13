/*
 * Builds one of three objects per kind, each from three providers that are resolved on every
 * get(). The concrete type of contextProvider must match the kind: ServiceFactory for kinds 0 and
 * 1, InstanceProvider otherwise. A mismatch throws ClassCastException.
 */
package app.mdm;

import android.content.Context;

import app.connectivity.GeoConfigLoader;
import app.injection.ServiceFactory;
import bindings.InstanceProvider;
import com.melrizo.androidutils.App;
import com.melrizo.androidutils.data.remote.RemoteApiClient;
import communication.PlayerCommunication;
import comms.UtilsAnalytics;
import javax.inject.Provider;
import scheduling.SchedulerProvider;

public final class ServiceDependencyFactory implements Provider<Object> {
    /**
     * Yields the Context for kinds 0 and 1. For any other kind it is an InstanceProvider that
     * holds the App.
     */
    public final Provider<?> contextProvider;
    /**
     * Yields a SchedulerProvider for kinds 0 and 1, and a MainRepository for any other kind.
     */
    public final Provider<?> firstDependency;
    /**
     * Yields a PlayerCommunication for kind 0, a RemoteApiClient for kind 1 and a
     * SchedulerProvider for any other kind.
     */
    public final Provider<?> secondDependency;
    public final int kind;

    public ServiceDependencyFactory(Provider<?> contextProvider, Provider<?> firstDependency, Provider<?> secondDependency, int kind) {
        this.kind = kind;
        this.contextProvider = contextProvider;
        this.firstDependency = firstDependency;
        this.secondDependency = secondDependency;
    }

    @Override
    public Object get() {
        switch (kind) {
            case 0:
                {
                    // The context is resolved first, then the two dependencies, in the same order
                    // as the constructor arguments.
                    Context ctx = (Context) ((ServiceFactory) contextProvider).get();
                    SchedulerProvider sch = (SchedulerProvider) firstDependency.get();
                    PlayerCommunication melrizoCom = (PlayerCommunication) secondDependency.get();
                    return new AppDependencies(ctx, sch, melrizoCom);
                }
            case 1:
                {
                    Context context = (Context) ((ServiceFactory) contextProvider).get();
                    SchedulerProvider scheduler = (SchedulerProvider) firstDependency.get();
                    RemoteApiClient remoteApiClient = (RemoteApiClient) secondDependency.get();
                    return new GeoConfigLoader(context, scheduler, remoteApiClient);
                }
            default:
                {
                    // Here contextProvider must be an InstanceProvider. Its instance field is read
                    // directly rather than through get().
                    App app = (App) ((InstanceProvider) contextProvider).instance;
                    MainRepository mainRepository = (MainRepository) firstDependency.get();
                    SchedulerProvider schedulerProvider = (SchedulerProvider) secondDependency.get();
                    return new UtilsAnalytics(app, mainRepository, schedulerProvider);
                }
        }
    }
}
