/*
 * Holds process-wide static state: the connection, core and service-mode states, the active
 * config, and the last runtime event. recordRuntimeEvent sets the three event fields together
 * under the class lock, while the other fields are read and written directly.
 */
package dev.dev7.lib.v2ray.utils;

import dev.dev7.lib.v2ray.model.V2rayConfigModel;

public class V2rayConfigs {
    public static V2rayConstants.CONNECTION_STATES connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
    public static V2rayConstants.CORE_STATES coreState = V2rayConstants.CORE_STATES.IDLE;
    public static V2rayConstants.SERVICE_MODES serviceMode = V2rayConstants.SERVICE_MODES.VPN_MODE;
    public static V2rayConfigModel currentConfig = new V2rayConfigModel();

    public static String lastStartStage = "IDLE";
    public static String lastError = "";
    public static long lastEventAt = 0L;

    /**
     * A null stage or error is stored as "", so readers never see null.
     */
    public static synchronized void recordRuntimeEvent(String stage, String error, long at) {
        lastStartStage = stage == null ? "" : stage;
        lastError = error == null ? "" : error;
        lastEventAt = at;
    }

    /**
     * Stamps the event with the current wall-clock time in milliseconds.
     */
    public static synchronized void recordRuntimeEvent(String stage, String error) {
        recordRuntimeEvent(stage, error, System.currentTimeMillis());
    }
}
