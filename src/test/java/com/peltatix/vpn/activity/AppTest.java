/*
 * Base for the Robolectric tests, which run the activities against real loopback sockets. An
 * HttpServer serves the server list, and ServerSockets listen or refuse as VPN servers. Before
 * each test it clears the static state that BaseActivity shares across screens and resets
 * VpnStatus, because both outlive a single test. startHome loads the CSV straight into the
 * database and binds OpenVPNService by hand before building HomeActivity. waitFor pumps the main
 * looper and delivers started service intents until a condition holds.
 */
package com.peltatix.vpn.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.peltatix.vpn.R;
import com.peltatix.vpn.database.DBHelper;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** Robolectric plays the host; servers on 127.0.0.1 play the list address and the VPN servers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    private OpenVPNService service;
    private HttpServer listServer;

    @Before
    public void resetSharedState() {
        BaseActivity.targetedCountryCode = null;
        BaseActivity.connectedCountryCode = null;
        BaseActivity.connectNow = false;
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @After
    public void stopListServer() {
        if (listServer != null) {
            listServer.stop(0);
        }
    }

    /**
     * Builds one 15-column CSV line whose columns 5, 6 and 14 hold the name, code and config that
     * replaceServers keeps.
     */
    static String row(String countryLong, String countryShort, String config) {
        return "host,ip,1,2,3," + countryLong + "," + countryShort + ",4,5,6,7,log,op,msg," + config + "\n";
    }

    /** A config whose remote is this machine's port; the block before it is not an option. */
    static String config(int port) {
        // The first remote sits inside the ca block. A connection that reaches the given port
        // therefore shows that the remote after the block was the one used.
        return Base64.getEncoder().encodeToString(("client\n# comment\n<ca>\nremote 127.0.0.2 1\n</ca>\n"
                + "remote 127.0.0.1 " + port + "\nproto tcp\n").getBytes());
    }

    static ServerSocket listen() throws IOException {
        // Port 0 asks for any free port; the socket is bound to loopback only, with a backlog of
        // 50.
        return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    static int closedPort() throws IOException {
        // The socket closes on return, leaving a port with no listener, so connections to it are
        // refused.
        try (ServerSocket socket = listen()) {
            return socket.getLocalPort();
        }
    }

    /** Serves csv as the server list and points the list-address setting at it. */
    void serve(String csv) throws IOException {
        listServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        listServer.createContext("/", exchange -> {
            // The declared length is csv.length(), which matches the byte count for ASCII rows
            // like those row() builds.
            exchange.sendResponseHeaders(200, csv.length());
            exchange.getResponseBody().write(csv.getBytes());
            exchange.close();
        });
        listServer.start();
        setListAddress(listServer.getAddress().getPort());
    }

    void setListAddress(int port) {
        // commit writes synchronously, so the setting is in place before the activity reads it on
        // its background thread.
        app.getSharedPreferences("settings", 0).edit().putString("servers_url", "http://127.0.0.1:" + port + "/").commit();
    }

    /** Opens Home on the list csv, with OpenVPNService bound as Android would. */
    ActivityController<HomeActivity> startHome(String csv) throws IOException {
        new DBHelper(app).replaceServers(new StringReader(csv));
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // The service binder is registered with the shadow application, so the activity's
        // bindService gets this instance.
        service = Robolectric.buildService(OpenVPNService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Runs the main-thread work queued during setup before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static String connectText(Activity home) {
        return ((Button) home.findViewById(R.id.connect_btn)).getText().toString();
    }

    /** The user grants the VPN permission that the activity asked for. */
    static void grantVpn(Activity activity) {
        // Peeks at the request without removing it and answers it with RESULT_OK.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }

    /** Runs the host, starting the services asked for, until done holds or a minute passes. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Robolectric only records startService intents, so each one is handed to the bound
            // service's onStartCommand here.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                service.onStartCommand(started, 0, 1);
            }
            // The real sleep lets the socket threads make progress, while idleFor moves the looper
            // clock by the same 50 ms so timed posts fire.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Fails when the minute ran out without done holding.
        assertTrue(done.getAsBoolean());
    }
}
