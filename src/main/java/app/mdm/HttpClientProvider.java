/*
 * Wraps a single source provider, and the kind decides the type of value it must yield and what
 * get() builds from it. The second constructor fixes kind 2, the interceptor branch.
 */
package app.mdm;

import javax.inject.Provider;

import com.melrizo.androidutils.data.remote.RemoteControlRepository;
import okhttp3.logging.HttpLoggingInterceptor;
import remote.RemoteModule;
import upload.UploadApi;
import upload.UploadService;

/**
 * Kind 0 builds RemoteRepositoryImpl, kind 1 builds UploadService, and any other kind builds a
 * logging interceptor. Each get() returns a new object.
 */
public final class HttpClientProvider implements Provider<Object> {
    /**
     * Read on every get(). It yields a RemoteControlRepository for kind 0, an UploadApi for kind 1
     * and a Boolean for any other kind.
     */
    public final Provider<?> target;
    public final int kind;

    public HttpClientProvider(Provider<?> source, int kind) {
        this.kind = kind;
        this.target = source;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return new RemoteRepositoryImpl((RemoteControlRepository) this.target.get());
            case 1:
                return new UploadService((UploadApi) this.target.get());
            default:
                boolean isHttpLogEnabled = ((Boolean) this.target.get()).booleanValue();
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                // True logs full bodies and false logs nothing, the same rule ApiServiceProvider
                // uses.
                loggingInterceptor.setLevel(isHttpLogEnabled ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
                return loggingInterceptor;
        }
    }

    public HttpClientProvider(RemoteModule module, Provider<?> source) {
        this.kind = 2;
        this.target = source;
    }
}
