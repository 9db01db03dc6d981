/*
 * First-launch introduction: a three-slide pager with dot indicators, after which the user goes on
 * to OfferActivity. A flag stored under "intro" preferences decides whether the intro is shown;
 * launchOfferScreen clears it, so later launches go straight to the offer screen. Each page change
 * redraws the dots, and reaching the last slide wires its close button after a 500 ms delay.
 */
package com.peltatix.vpn.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltatix.vpn.R;
import com.peltatix.vpn.util.PreferenceManager;

public class IntroActivity extends BaseActivity {

    private PreferenceManager prefManager;
    private ViewPager viewPager;
    private MyViewPagerAdapter myViewPagerAdapter;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] layouts;
    private ImageButton closeIntroIB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PreferenceManager(this,"intro");

        // After the first launch, the offer screen is started and this activity is finished;
        // onCreate still goes on to build the pager.
        if (!prefManager.isFirstTimeLaunch()) {
            launchOfferScreen();
        }

        setContentView(R.layout.activity_intro);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.dots_layout);

        layouts = new int[]{
                R.layout.slide_screen1,
                R.layout.slide_screen2,
                R.layout.slide_screen3};

        addBottomDots(0);
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

        initSubscriptionButton();

        formatPolicyTextView(R.id.policy_tv);

    }

    private void launchOfferScreen() {
        // Clearing the flag before leaving makes every later launch skip the slides.
        prefManager.setFirstTimeLaunch(false);
        startActivity(new Intent(IntroActivity.this, OfferActivity.class));
        // Finishing removes the intro from the back stack, so pressing back on the offer screen
        // does not return here.
        finish();
    }

    /**
     * Rebuilds every dot on each call and colours only the current one, for example position 1
     * highlights the second of three dots.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(25);
            dots[i].setTextColor(Color.parseColor("#406381"));
            dotsLayout.addView(dots[i]);
        }

        // Guards the highlight against an empty layout list, where index 0 would not exist.
        if (dots.length > 0)
            dots[currentPage].setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Page index offset from the current page, for example current page 1 with i = 1 gives 2.
     */
    private int getItem(int i) {
        return viewPager.getCurrentItem() + i;
    }

    ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            addBottomDots(position);

            // on the last page, let the close button leave the intro (or leave at once if there is none)
            if (position == layouts.length - 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // findViewById searches the whole activity layout, so it finds the button
                        // on the inflated last slide; if no button exists, the intro ends right
                        // away.
                        closeIntroIB = (ImageButton) findViewById(R.id.close_intro_ib);
                        if (closeIntroIB != null) {
                            closeIntroIB.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    launchOfferScreen();
                                }
                            });
                        } else {
                            launchOfferScreen();
                        }
                    }
                }, 500);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {}

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflates the slide for this position, attaches it to the pager and returns the view
            // itself as its key, which isViewFromObject matches by identity and destroyItem
            // removes.
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(layouts[position], container, false);
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }
}
