/*
 * Keeps only the last level and logs; the library also notifies its registered state listeners.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

/**
 * Stand-in for the OpenVPN library's status: the last state reported, and the log.
 */
public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    private static volatile ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLastLevel = level;
        Log.i("VpnStatus", state + " " + level + " " + msg);
    }

    public static boolean isVPNActive() {
        return mLastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && mLastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    public static void logError(int resid) {
        Log.e("VpnStatus", "error, string resource " + resid);
    }
}
