/*
 * Stand-in for the tunnel library's GoBackend, whose native part (libwg-go and the VpnService)
 * can't run here. It keeps each tunnel's state and config and reports the peer's handshake: one
 * when the tunnel comes up, renewed on every statistics read, as a live peer answers. With the
 * system property wireguard.standin.silent=true the peer is silent: no handshake comes, and the
 * last one ages. In package com.wireguard.android.backend to fill Statistics.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.Peer;

import java.util.Collections;
import java.util.Set;

public final class StandInBackend implements Backend {
    // One tunnel at a time, as GoBackend.
    private Tunnel current;
    private Config currentConfig;
    private long handshake;

    public StandInBackend(Context context) {
    }

    private static boolean silent() {
        return Boolean.getBoolean("wireguard.standin.silent");
    }

    @Override
    public synchronized Set<String> getRunningTunnelNames() {
        return current != null ? Collections.singleton(current.getName()) : Collections.emptySet();
    }

    @Override
    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return Tunnel.State.of(tunnel == current);
    }

    @Override
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        if (tunnel != current) {
            return stats;
        }
        if (!silent()) {
            handshake = System.currentTimeMillis();
        }
        for (Peer peer : currentConfig.getPeers()) {
            stats.add(peer.getPublicKey(), 0L, 0L, handshake);
        }
        return stats;
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return false;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    @Override
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.TOGGLE) {
            state = Tunnel.State.of(tunnel != current);
        }
        if (state == Tunnel.State.UP) {
            if (current != null && current != tunnel) {
                current.onStateChange(Tunnel.State.DOWN);
            }
            current = tunnel;
            currentConfig = config;
            handshake = silent() ? 0L : System.currentTimeMillis();
        } else if (tunnel == current) {
            current = null;
            currentConfig = null;
        }
        tunnel.onStateChange(state);
        return state;
    }
}
