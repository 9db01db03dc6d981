/*
 * Tests the home screen's connect flow: choosing a country, the VPN permission, trying a country's
 * servers in list order, stopping the tunnel and the errors shown. Configs point at a listening
 * loopback socket, which accepts, or a closed port, which refuses. Each outcome is read from the
 * connect button's text, the status image, toasts and the VpnStatus and FirebaseAnalytics log
 * tags.
 */
package com.peltatix.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.peltatix.vpn.R;
import com.peltatix.vpn.util.PreferenceManager;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.time.Duration;

public class ConnectTest extends AppTest {

    private static long logs(String tag, String start) {
        // Counts the captured ShadowLog entries for tag whose message begins with start.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private static boolean shook(HomeActivity home) {
        // Any animation on select_location_layout is taken as the shake that asks the user to
        // choose a country.
        return home.findViewById(R.id.select_location_layout).getAnimation() != null;
    }

    /** Connects on Home to the country JP chosen earlier, the VPN permission granted before. */
    private HomeActivity connectToJapan(String csv) throws Exception {
        // setPrepareResult(null) makes VpnService.prepare report the permission as already
        // granted, so no permission screen is started.
        new PreferenceManager(app, "countryCode").setTargetedCountryCode("JP");
        ShadowVpnService.setPrepareResult(null);
        HomeActivity home = startHome(csv).get();
        click(home);
        return home;
    }

    private static void click(HomeActivity home) {
        home.findViewById(R.id.connect_btn).performClick();
    }

    @Test
    public void connectButtonConnectsOnceACountryIsChosenAndLeavingHomeDropsTheTunnel() throws Exception {
        try (ServerSocket vpn = listen()) {
            ActivityController<HomeActivity> controller = startHome(row("Japan", "JP", config(vpn.getLocalPort())));
            HomeActivity home = controller.get();
            click(home);
            // With no country chosen, the click only shakes the location picker and starts nothing
            // for a result.
            assertTrue(shook(home));
            assertNull(shadowOf(home).peekNextStartedActivityForResult());

            BaseActivity.targetedCountryCode = "JP";
            click(home);
            // CANCEL shows as soon as connecting starts, and one Click_Connect event is logged.
            // The permission request must then be granted before the tunnel comes up.
            assertEquals("CANCEL", connectText(home));
            assertEquals(1, logs("FirebaseAnalytics", "Click_Connect "));
            grantVpn(home);
            waitFor(() -> connectText(home).equals("DISCONNECT"));
            ImageView status = home.findViewById(R.id.status_iv);
            assertEquals(R.drawable.connected, shadowOf(status.getDrawable()).getCreatedFromResId());
            assertEquals(1, logs("FirebaseAnalytics", "Connected "));

            // Going back and destroying the activity must leave no active VPN.
            home.onBackPressed();
            controller.pause().stop().destroy();
            assertFalse(VpnStatus.isVPNActive());
        }
    }

    private static void tap(View view, int x, int y) {
        // Sends only an ACTION_UP at (x, y), with no ACTION_DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapOnTheOpaquePartOfTheStatusImageConnects() throws Exception {
        HomeActivity home = startHome(row("Japan", "JP", config(closedPort()))).get();
        View status = home.findViewById(R.id.status_iv);
        tap(status, status.getWidth() / 2, status.getHeight() / 2);
        assertTrue(shook(home));

        BaseActivity.targetedCountryCode = "JP";
        // The corner at (1, 1) is expected to be see-through and to leave the button at CONNECT,
        // while a tap in the centre starts connecting.
        tap(status, 1, 1);
        assertEquals("CONNECT", connectText(home));
        tap(status, status.getWidth() / 2, status.getHeight() / 2);
        assertEquals("CANCEL", connectText(home));
    }

    @Test
    public void silentServerGivesWayToTheNextOne() throws Exception {
        try (ServerSocket vpn = listen()) {
            // The first Japan row refuses connections, so the home screen must move on to the
            // second row, which listens.
            HomeActivity home = connectToJapan(row("Japan", "JP", config(closedPort())) + row("Japan", "JP", config(vpn.getLocalPort())));
            waitFor(() -> connectText(home).equals("DISCONNECT"));
            // five states without a reply from the first server, then the second's first state
            assertEquals(6, logs("VpnStatus", "WAIT "));
        }
    }

    @Test
    public void noServerLeftOrABadConfigShowsTheErrorAndTheConnectLook() throws Exception {
        // The first row's config was not made by config(), so loading its profile fails at once
        // with a toast. The Korea row fails only when it tries to connect.
        HomeActivity home = connectToJapan(row("Japan", "JP", "bm8gcmVtb3Rl") + row("Korea", "KR", config(closedPort())));
        assertEquals(app.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
        assertEquals("CONNECT", connectText(home));

        BaseActivity.targetedCountryCode = "KR";
        click(home);
        // The second toast marks Korea's failure. One more second of looper time lets the button
        // return to CONNECT.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("CONNECT", connectText(home));
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void atMostSixServersOfACountryAreTried() throws Exception {
        try (ServerSocket vpn = listen()) {
            String silent = row("Japan", "JP", config(closedPort()));
            // Six refusing servers come before the listening one. Giving up after six leaves the
            // seventh untried, shows one toast and leaves no VPN active.
            connectToJapan(silent.repeat(6) + row("Japan", "JP", config(vpn.getLocalPort())));
            waitFor(() -> ShadowToast.shownToastCount() == 1);
            assertFalse(VpnStatus.isVPNActive());
        }
    }

    @Test
    public void connectButtonStopsTheTunnelWhileConnectingOrConnected() throws Exception {
        try (ServerSocket vpn = listen()) {
            HomeActivity home = connectToJapan(row("Japan", "JP", config(vpn.getLocalPort())) + row("Chile", "CL", config(closedPort())));
            waitFor(() -> connectText(home).equals("DISCONNECT"));
            click(home);
            waitFor(() -> connectText(home).equals("CONNECT"));
            assertFalse(VpnStatus.isVPNActive());

            BaseActivity.targetedCountryCode = "CL";
            click(home);
            // The first WAIT came from Japan and the second from Chile, so the click lands while
            // the refused Chile connection is still being tried.
            waitFor(() -> logs("VpnStatus", "WAIT ") == 2);
            click(home);
            waitFor(() -> connectText(home).equals("CONNECT"));
            assertFalse(VpnStatus.isVPNActive());
        }
    }
}
