// Stand-in for the constants of the native Xray engine, which no registry serves: only the states
// that V2rayConfigs, V2rayController and the app use.
package dev.dev7.lib.v2ray.utils;

public final class V2rayConstants {
    public static final String SERVICE_STATICS_BROADCAST_INTENT = "V2RAY_SERVICE_STATICS_INTENT";

    private V2rayConstants() {
    }

    public enum CONNECTION_STATES {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    public enum CORE_STATES {
        RUNNING,
        IDLE
    }

    public enum SERVICE_MODES {
        VPN_MODE
    }
}
