/*
 * Tests the screens around the connect flow: the launcher intro and its page dots, the offer, the
 * subscription button on each screen, the policy link and the menu's slide animations. Screens are
 * built through Robolectric's full setup lifecycle. Started intents are read back from the shadow
 * activity instead of being launched.
 */
package com.peltatix.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StoreBilling;
import com.peltatix.vpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class ScreensTest extends AppTest {

    private static Activity open(Class<? extends Activity> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void assertNextStarted(Activity from, Class<?> screen) {
        // Pops the next started intent and checks its target class name.
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertDot(Activity intro, ViewPager pager, int current) {
        pager.setCurrentItem(current);
        LinearLayout dots = intro.findViewById(R.id.dots_layout);
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 3; i++) {
            int color = ((TextView) dots.getChildAt(i)).getCurrentTextColor();
            // The dot of the current page has the primary colour, and every other dot has a
            // different colour.
            assertEquals(i == current, color == intro.getColor(R.color.colorPrimary));
        }
    }

    @SuppressWarnings("unchecked")
    private Activity launch() throws ClassNotFoundException {
        // Resolves the launcher activity from the manifest instead of naming it, so the test
        // follows whatever the manifest declares.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
    }

    @Test
    public void launcherShowsTheIntroOnceAndItsCloseButtonLeadsToTheOffer() throws Exception {
        Activity intro = launch();
        assertFalse(intro.isFinishing());
        ViewPager pager = intro.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            assertDot(intro, pager, page);
        }
        // Half a second of looper time passes with no screen started, so the intro does not move
        // on by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(intro).peekNextStartedActivity());
        intro.findViewById(R.id.close_intro_ib).performClick();
        assertNextStarted(intro, OfferActivity.class);

        // A second launch, after the intro has been closed once, finishes at once and goes
        // straight to the offer.
        Activity again = launch();
        assertTrue(again.isFinishing());
        assertNextStarted(again, OfferActivity.class);
    }

    @Test
    public void offerGoesOnToHome() {
        Activity offer = open(OfferActivity.class);
        offer.findViewById(R.id.continue_btn).performClick();
        assertNextStarted(offer, HomeActivity.class);
        assertTrue(offer.isFinishing());
    }

    @Test
    public void subscriptionStaysUnpaidUntilTheStoreSaysPaid() {
        List<Class<? extends Activity>> screens = List.of(IntroActivity.class, OfferActivity.class, MenuActivity.class);
        for (int i = 0; i < screens.size(); i++) {
            // Until markPaid is called the purchase fails. Each screen's click therefore adds
            // exactly one toast and leaves showAllCountries false.
            open(screens.get(i)).findViewById(R.id.subscription_btn).performClick();
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals(app.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
            assertFalse(BaseActivity.showAllCountries);
        }

        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        // Marking the SKU paid before the click makes launchPurchase succeed and recreate the
        // menu; idle runs that recreation.
        StoreBilling.markPaid(app, menu.get().moreServersSKU);
        menu.get().findViewById(R.id.subscription_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BaseActivity.showAllCountries);
        // The button is looked up again after the recreation. Invisible and with zero-by-zero
        // layout params, it takes no room.
        View button = menu.get().findViewById(R.id.subscription_btn);
        assertEquals(View.INVISIBLE, button.getVisibility());
        assertEquals(0, button.getLayoutParams().width);
    }

    @Test
    public void policyLinkOpensItsAddressOnEveryScreen() throws Exception {
        // Home is opened through startHome so that its service binding is in place; the other
        // screens need none.
        for (Activity screen : List.of(open(IntroActivity.class), open(OfferActivity.class), startHome("").get(), open(MenuActivity.class))) {
            TextView policy = screen.findViewById(R.id.policy_tv);
            assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);
            // Clicks the first URLSpan of the Html text, which starts an ACTION_VIEW intent for
            // its URL.
            URLSpan link = ((Spanned) policy.getText()).getSpans(0, policy.length(), URLSpan.class)[0];
            link.onClick(policy);
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(link.getURL(), opened.getDataString());
        }
    }

    @Test
    public void menuOpensFromHomeAndSlidesOutOnBack() throws Exception {
        HomeActivity home = startHome("").get();
        home.findViewById(R.id.open_menu_ib).performClick();
        // Opening the menu slides it in from the left, and backing out slides it out to the left.
        assertEquals(R.anim.slide_in_left, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), open.getComponent().getClassName());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, open).setup().get();
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
        assertEquals(R.anim.slide_out_left, shadowOf(menu).getPendingTransitionExitAnimationResourceId());
    }
}
