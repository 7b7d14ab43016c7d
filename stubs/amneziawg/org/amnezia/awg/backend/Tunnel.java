// Stand-in for the tunnel type of the native AmneziaWG engine, which no registry serves: what the
// app's tunnel implements.
package org.amnezia.awg.backend;

public interface Tunnel {
    String getName();

    void onStateChange(State newState);

    enum State {
        DOWN,
        TOGGLE,
        UP
    }
}
