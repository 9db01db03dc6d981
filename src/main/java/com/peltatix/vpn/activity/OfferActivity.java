/*
 * Shows the subscription offer and the policy text. continue_btn starts the home screen and
 * finishes this one.
 */
package com.peltatix.vpn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peltatix.vpn.R;

/**
 * Offers the subscription, then goes on to the home screen.
 */
public class OfferActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);
        initSubscriptionButton();

        findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OfferActivity.this, HomeActivity.class));
                // Finishing takes the offer off the back stack, so back from the home screen does
                // not return here.
                finish();
            }
        });

        formatPolicyTextView(R.id.policy_tv);
    }
}
