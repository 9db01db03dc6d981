package com.peltatix.vpn.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.StoreBilling;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltatix.vpn.R;
import com.peltatix.vpn.database.DBHelper;

/**
 * What every screen shares: the chosen and connected country, the subscription, analytics, the
 * server database and the policy text.
 */
public class BaseActivity extends Activity {

    // Static, so that every screen sees what another set.
    public static String targetedCountryCode = null;
    public static String connectedCountryCode = null;
    /**
     * Set when a country is tapped in SelectLocationActivity; LocationTest expects Home to clear
     * it once it resumes and starts connecting.
     */
    public static boolean connectNow = false;
    public static boolean showAllCountries = false;

    protected FirebaseAnalytics mFirebaseAnalytics;
    protected DBHelper dbHelper;
    /** The subscription that lists the servers of every country. */
    protected String moreServersSKU = "more_servers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        dbHelper = new DBHelper(this);
        // Read from the store on every screen creation, so the newest screen's answer overwrites
        // the static for all screens.
        showAllCountries = StoreBilling.isPaid(this, moreServersSKU);
    }

    /**
     * Buys sku through the store. Once paid, every country is listed and the screen is made again
     * without its subscription button; otherwise the user is told the purchase was not completed.
     */
    protected void launchPurchase(String sku, int requestCode) {
        if (StoreBilling.purchase(this, sku, requestCode)) {
            showAllCountries = true;
            // recreate() runs onCreate again, so initSubscriptionButton sees showAllCountries true
            // and collapses the button.
            recreate();
        } else {
            Toast.makeText(this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets subscription_btn buy the subscription, and collapses it once bought.
     */
    protected void initSubscriptionButton() {
        Button subscriptionBtn = (Button) findViewById(R.id.subscription_btn);
        subscriptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The literal 10002 is passed as the request code for the purchase flow.
                launchPurchase(moreServersSKU, 10002);
            }
        });

        // Collapses the button to zero size rather than only hiding it, so it takes no space in
        // the layout.
        if (showAllCountries) {
            subscriptionBtn.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
            subscriptionBtn.setLayoutParams(params);
        }
    }

    /**
     * Shows the policy text in the TextView with that id, with its link opening the address.
     */
    protected void formatPolicyTextView(int id) {
        TextView policyTV = (TextView) findViewById(id);
        // Html.fromHtml turns the markup of policy_text into spans, among them the link span.
        policyTV.setText(Html.fromHtml(getString(R.string.policy_text)));
        // Without this movement method the link is drawn but taps on it do nothing.
        policyTV.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
