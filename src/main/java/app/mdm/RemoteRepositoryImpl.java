/*
 * Wraps a RemoteControlRepository and rejects null at construction. RemoteActionFunction reaches
 * through remoteSource to make its heartbeat and device-update calls.
 */
package app.mdm;

import com.melrizo.androidutils.data.remote.RemoteControlRepository;
import kotlin.jvm.internal.Intrinsics;

public final class RemoteRepositoryImpl implements RemoteRepository {
    public final RemoteControlRepository remoteSource;

    public RemoteRepositoryImpl(RemoteControlRepository remoteControlRepository) {
        Intrinsics.checkNotNullParameter(remoteControlRepository, "remoteDataSource");
        this.remoteSource = remoteControlRepository;
    }
}
