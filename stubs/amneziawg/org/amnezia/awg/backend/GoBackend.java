// Stand-in for the native AmneziaWG engine's backend, which no registry serves. It opens no
// tunnel and moves no packets: it only keeps which tunnels are up and tells the tunnel and the
// status callback. The UI never offers the private tunnel, so this lets that code compile and run.
package org.amnezia.awg.backend;

import android.content.Context;

import org.amnezia.awg.config.Config;

import java.util.HashSet;
import java.util.Set;

public final class GoBackend {
    private final Set<String> runningTunnelNames = new HashSet<>();
    private StatusCallback statusCallback;

    public GoBackend(final Context context) {
    }

    public synchronized Set<String> getRunningTunnelNames() {
        return new HashSet<>(runningTunnelNames);
    }

    /**
     * -1 for a tunnel that is not up, else 0: the stand-in never has a handshake.
     */
    public synchronized long getLastHandshake(final Tunnel tunnel) {
        return runningTunnelNames.contains(tunnel.getName()) ? 0L : -1L;
    }

    public synchronized void setStatusCallback(final StatusCallback callback) {
        statusCallback = callback;
    }

    /**
     * TOGGLE flips the tunnel's current state. Bringing a tunnel up needs a config. Returns the
     * state the tunnel is in afterwards.
     */
    public synchronized Tunnel.State setState(final Tunnel tunnel, Tunnel.State state, final Config config) {
        final boolean running = runningTunnelNames.contains(tunnel.getName());
        if (state == Tunnel.State.TOGGLE) {
            state = running ? Tunnel.State.DOWN : Tunnel.State.UP;
        }
        if (state == Tunnel.State.UP && config == null) {
            throw new IllegalArgumentException("A tunnel needs a config to come up");
        }
        if (state == Tunnel.State.UP) {
            runningTunnelNames.add(tunnel.getName());
        } else {
            runningTunnelNames.remove(tunnel.getName());
        }
        tunnel.onStateChange(state);
        if (statusCallback != null) {
            statusCallback.onStatusChanged(state == Tunnel.State.UP);
        }
        return state;
    }

    public interface StatusCallback {
        void onStatusChanged(boolean running);
    }
}
