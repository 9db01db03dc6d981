/*
 * Tests the country picker against a served list: which countries it shows with and without the
 * subscription, and that a tap sends home into connecting. openLocations builds
 * SelectLocationActivity and waits until its background load has set the adapter. countries reads
 * the adapter's names in order.
 */
package com.peltatix.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.StoreBilling;
import com.peltatix.vpn.R;
import com.peltatix.vpn.util.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class LocationTest extends AppTest {

    private ListView openLocations(Intent intent) throws InterruptedException {
        ListView list = Robolectric.buildActivity(SelectLocationActivity.class, intent).setup().get().findViewById(R.id.countries_lv);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private List<Object> countries() throws InterruptedException {
        ListAdapter adapter = openLocations(null).getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i));
        }
        return names;
    }

    @Test
    public void listsThreeFetchedCountriesOrTheStoredOnesAndAllWithTheSubscription() throws Exception {
        // The served CSV contains a * header, a # line, a *-prefixed row, a 7-column row and a
        // lone * line, all of them skipped. It also has two Japan rows, of which only the first
        // counts. That stores Japan, Korea, Spain and Chile in that order.
        serve("*vpn_servers\n#" + row("Hash", "HA", "x") + "*" + row("Star", "ST", "y") + row("Japan", "JP", "a") + "host,ip,1,2,3,Short,SH\n" + row("Korea", "KR", "b") + row("Japan", "JP", "c")
                + row("Spain", "ES", "d") + row("Chile", "CL", "e") + "*\n");
        assertEquals(List.of("Japan", "Korea", "Spain"), countries());

        // With the list address refusing, the list stored by the first fetch is shown, still cut
        // to three.
        setListAddress(closedPort());
        assertEquals(List.of("Japan", "Korea", "Spain"), countries());
        StoreBilling.markPaid(app, "more_servers");
        // The next screen's onCreate reads the subscription as paid and lists all four.
        assertEquals(List.of("Japan", "Korea", "Spain", "Chile"), countries());
    }

    @Test
    public void tappingACountryReturnsHomeWhichConnectsToItsFirstServer() throws Exception {
        try (ServerSocket vpn = listen()) {
            serve(row("Korea", "KR", config(closedPort())) + row("Japan", "JP", config(vpn.getLocalPort()))
                    + row("Japan", "JP", config(closedPort())));
            // Home starts on an empty database; the picker's fetch fills it.
            ActivityController<HomeActivity> home = startHome("");
            home.get().findViewById(R.id.select_location_layout).performClick();
            assertEquals(R.anim.slide_in_bottom, shadowOf(home.get()).getPendingTransitionEnterAnimationResourceId());

            ListView list = openLocations(shadowOf(home.get()).getNextStartedActivity());
            // Position 1 is Japan, whose first row is the listening server.
            list.performItemClick(null, 1, 1);
            assertTrue(((SelectLocationActivity) list.getContext()).isFinishing());
            assertEquals("JP", new PreferenceManager(app, "countryCode").getTargetedCountryCode());

            // Resuming home consumes connectNow and starts connecting to JP at once, so the button
            // shows CANCEL.
            home.pause().resume();
            assertFalse(BaseActivity.connectNow);
            assertEquals("CANCEL", connectText(home.get()));
            grantVpn(home.get());
            waitFor(() -> connectText(home.get()).equals("DISCONNECT"));
        }
    }
}
