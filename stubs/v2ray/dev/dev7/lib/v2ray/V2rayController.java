// Stand-in for the native Xray engine's controller, which no registry serves. It opens no tunnel:
// start checks the config and walks the start stages to CONNECTED, stop goes back to DISCONNECTED,
// both recorded in V2rayConfigs and RuntimeLogJournal; the server delay is a real TCP connect.
package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;

import dev.dev7.lib.v2ray.utils.RuntimeLogJournal;
import dev.dev7.lib.v2ray.utils.V2rayConfigs;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public final class V2rayController {
    private static final int DELAY_TIMEOUT_MS = 5000;
    private static final String[] START_STAGES = {
            "CONFIG_ACCEPTED", "CORE_START_REQUESTED", "CORE_RUNNING", "SERVICE_SETUP", "TUN_ESTABLISHED", "TUN2SOCKS_RUNNING"
    };

    private V2rayController() {
    }

    /**
     * The real engine sets up its service notification here; the stand-in has none.
     */
    public static void init(final Context context, final int iconRes, final String appName) {
    }

    /**
     * Returns false, with the reason as the last runtime error, when the config is not JSON or has
     * no outbound server; otherwise walks the start stages and ends CONNECTED.
     */
    public static synchronized boolean startV2ray(final Context context, final String remark, final String config,
                                                  final ArrayList<String> blockedApps) {
        V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.CONNECTING;
        record(context, "START_REQUESTED", null);
        try {
            outboundServer(config);
        } catch (Exception error) {
            V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
            V2rayConfigs.coreState = V2rayConstants.CORE_STATES.IDLE;
            record(context, "FAILED", "Config rejected: " + error.getMessage());
            broadcast(context);
            return false;
        }
        V2rayConfigs.coreState = V2rayConstants.CORE_STATES.RUNNING;
        for (String stage : START_STAGES) {
            record(context, stage, null);
        }
        V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.CONNECTED;
        record(context, "CONNECTED", null);
        broadcast(context);
        return true;
    }

    public static synchronized void stopV2ray(final Context context) {
        V2rayConfigs.connectionState = V2rayConstants.CONNECTION_STATES.DISCONNECTED;
        V2rayConfigs.coreState = V2rayConstants.CORE_STATES.IDLE;
        record(context, "DISCONNECTED", null);
        broadcast(context);
    }

    /**
     * Milliseconds of a TCP connect to the config's outbound server, rounded up so a connect that
     * succeeded is at least 1; -1 when the config has no server or the connect fails.
     */
    public static long getV2rayServerDelay(final String config) {
        try (Socket socket = new Socket()) {
            final InetSocketAddress server = outboundServer(config);
            // Resolved before the clock starts, so the delay is the connect alone.
            final InetSocketAddress address = new InetSocketAddress(server.getHostString(), server.getPort());
            final long startedAt = System.nanoTime();
            socket.connect(address, DELAY_TIMEOUT_MS);
            return (System.nanoTime() - startedAt + 999_999L) / 1_000_000L;
        } catch (Exception ignored) {
            return -1L;
        }
    }

    public static V2rayConstants.CONNECTION_STATES getConnectionState() {
        return V2rayConfigs.connectionState;
    }

    public static V2rayConstants.CORE_STATES getCoreState() {
        return V2rayConfigs.coreState;
    }

    public static String getLastStartStage() {
        return V2rayConfigs.lastStartStage;
    }

    public static String getLastRuntimeError() {
        return V2rayConfigs.lastError;
    }

    public static long getLastRuntimeEventAt() {
        return V2rayConfigs.lastEventAt;
    }

    public static String getCoreVersion() {
        return "stand-in";
    }

    private static void record(final Context context, final String stage, final String error) {
        V2rayConfigs.recordRuntimeEvent(stage, error);
        RuntimeLogJournal.append(context, "xray", error == null ? stage : stage + ": " + error);
    }

    private static void broadcast(final Context context) {
        final Intent intent = new Intent(V2rayConstants.SERVICE_STATICS_BROADCAST_INTENT);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The address and port of the first outbound with a server, under settings.vnext (vless,
     * vmess) or settings.servers (trojan, shadowsocks). Throws when the config is not JSON or has
     * none. The address is left unresolved, so checking a config does no name lookup.
     */
    private static InetSocketAddress outboundServer(final String config) throws Exception {
        final JSONArray outbounds = new JSONObject(config).getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            final JSONObject settings = outbounds.getJSONObject(i).optJSONObject("settings");
            if (settings == null) {
                continue;
            }
            JSONArray servers = settings.optJSONArray("vnext");
            if (servers == null) {
                servers = settings.optJSONArray("servers");
            }
            final JSONObject server = servers == null ? null : servers.optJSONObject(0);
            if (server != null && !server.optString("address").isEmpty() && server.optInt("port") > 0) {
                return InetSocketAddress.createUnresolved(server.getString("address"), server.getInt("port"));
            }
        }
        throw new IllegalArgumentException("no outbound server with address and port");
    }
}
