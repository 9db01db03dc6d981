package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the OpenVPN engine and its tun device, which are not rebuilt here: it only checks
 * that the profile's remote answers a TCP connection, about once a second until it does or is
 * stopped, and reports the states the engine would, to VpnStatus and as VPN_STATUS broadcasts.
 */
public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";

    private final IBinder mBinder = new LocalBinder();
    private final Management mManagement = new Management();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile Thread mWorker;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public class Management {
        /** Ends the tunnel at once; false when none runs. */
        public boolean stopVPN(boolean replaceConnection) {
            if (mWorker == null) {
                return false;
            }
            mWorker.interrupt();
            mWorker = null;
            report(ConnectionStatus.LEVEL_NOTCONNECTED, "NOPROCESS");
            return true;
        }
    }

    public Management getManagement() {
        return mManagement;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? mBinder : super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            if (mWorker != null) {
                mWorker.interrupt();
            }
            mWorker = new Thread(() -> connect(profile));
            report(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "WAIT");
            mWorker.start();
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        Thread worker = Thread.currentThread();
        while (mWorker == worker) {
            try (Socket socket = new Socket()) {
                // A TCP connect is tried even for UDP profiles, where OpenVPN would speak UDP.
                socket.connect(new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort)), 1000);
                post(worker, ConnectionStatus.LEVEL_CONNECTED, "CONNECTED");
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stopped) {
                    return;
                }
                post(worker, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "WAIT");
            }
        }
    }

    /** Reports on the main thread, unless the worker was stopped or replaced. */
    private void post(Thread worker, ConnectionStatus level, String state) {
        mHandler.post(() -> {
            if (mWorker == worker) {
                report(level, state);
            }
        });
    }

    private void report(ConnectionStatus level, String state) {
        VpnStatus.updateStateString(state, "", 0, level);
        sendBroadcast(new Intent(BROADCAST_ACTION).putExtra("status", level.name()).putExtra("detailstatus", state));
    }
}
