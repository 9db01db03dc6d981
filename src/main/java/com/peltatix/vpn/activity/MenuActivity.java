/*
 * Shows the menu's subscription button and policy text, and slides out to the left on back. The
 * layout must be set first, because both helpers find their views in it.
 */
package com.peltatix.vpn.activity;

import android.os.Bundle;

import com.peltatix.vpn.R;

/**
 * The menu: the subscription and the policy text.
 */
public class MenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        initSubscriptionButton();
        formatPolicyTextView(R.id.policy_tv);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_left);
    }
}
