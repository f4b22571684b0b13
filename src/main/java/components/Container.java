package components;

import app.connectivity.MultiMapper;

import com.wireguard.android.backend.Backend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;

/** The secure link's WireGuard tunnel on a backend, which tells the age of its peer's latest handshake. */
public final class Container implements Tunnel {
    public final String name;
    public final Backend backend;

    public Container(String name, Backend backend) {
        this.name = name;
        this.backend = backend;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onStateChange(Tunnel.State state) {
        new MultiMapper(4).invoke(state);
    }

    /** Seconds since the latest handshake; -1 while there has been none; null when the backend can't tell. */
    public Long handshakeAgeSeconds() {
        Statistics stats;
        try {
            stats = backend.getStatistics(this);
        } catch (Exception e) {
            return null;
        }
        long latest = 0L;
        for (Key peer : stats.peers()) {
            latest = Math.max(latest, stats.peer(peer).latestHandshakeEpochMillis());
        }
        return latest == 0L ? -1L : (System.currentTimeMillis() - latest) / 1000;
    }
}
