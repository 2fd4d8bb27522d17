/*
 * Shows a customer service screen as swipeable tabs: an optional pending-order tab, then FAQ,
 * feedback submission and the feedback list. The pager adapter is created in onCreate, and while
 * building its titles it sets hasPendingOrder from the stored payment results. getItem and the
 * event receiver both read that flag to turn a tab position into the right page. Role and zone
 * values from the launching intent are handed to the submission page. On destroy the receiver is
 * detached and a float window event is published.
 */
package com.draviza.sdk.customerservice;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.draviza.sdk.R;
import com.draviza.sdk.util.SdkPreferences;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;

import java.util.ArrayList;
import java.util.List;

public class MAPICustomerServiceActivity extends BaseActivity implements View.OnClickListener {

    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private CustomerServicePagerAdapter pagerAdapter;
    private BaseReceiver eventReceiver;
    private View backLayout;
    /**
     * Set only by the pager adapter's constructor; when true, every page after the first moves one
     * position to the right.
     */
    private boolean hasPendingOrder = false;
    /**
     * Filled from the intent's SDKParams in onCreate and left empty when none was passed.
     */
    private String roleId = "";
    private String roleName = "";
    private String zoneId = "";
    private String zoneName = "";

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // getResources is called here for its side effect of resetting the font scale before the
        // new configuration is handled.
        if (newConfig.fontScale != 1) {
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    // Keeps the default font scale regardless of the system setting
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // setToDefaults resets the whole Configuration, not only fontScale, before it is applied
        // to these Resources.
        if (res.getConfiguration().fontScale != 1) {
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbg_activity_customer_services_layout);

        // Each role and zone value falls back to an empty string when the extra or the key is
        // missing.
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        if (sdkParams != null) {
            roleId = sdkParams.get("role_id", "");
            roleName = sdkParams.get("role_name", "");
            zoneId = sdkParams.get("zone_id", "");
            zoneName = sdkParams.get("zone_name", "");
        }
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.sliding_tab_layout);

        backLayout = findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        // Creating the adapter also decides hasPendingOrder, which the page list and the receiver
        // below depend on.
        pagerAdapter = new CustomerServicePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // There are at most four pages, so a limit of 4 keeps every page alive instead of
        // recreating pages while swiping.
        viewPager.setOffscreenPageLimit(4);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.color_text));
        tabLayout.setDividerColors(0);
        tabLayout.setBackgroundColor(getResources().getColor(R.color.color_main_background));
        tabLayout.setTabViewIds(R.layout.layout_tab_item, R.id.tab_tv);
        tabLayout.setIndicatorLeftRightMargin(40.0F);
        tabLayout.setViewPager(viewPager);
        // Starts on the first tab without animation: the pending-order tab when present, otherwise
        // FAQ.
        viewPager.setCurrentItem(0, false);

        eventReceiver = new BaseReceiver() {
            // Switches to the feedback list tab, whose position depends on the pending order tab
            @Subscribe(event = 101)
            void selectTab() {
                if (hasPendingOrder) {
                    viewPager.setCurrentItem(3, false);
                } else {
                    viewPager.setCurrentItem(2, false);
                }
            }
        };
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_layout) {
            finish();
        }
    }

    private class CustomerServicePagerAdapter extends FragmentPagerAdapter {
        private List<String> titles = new ArrayList<>();

        public CustomerServicePagerAdapter(FragmentManager fm) {
            super(fm);
            List<?> paymentResults = SdkPreferences.getPaymentResults(getApplicationContext());
            // Any stored payment result, whatever its contents, adds the pending-order tab in
            // front of the other three.
            if (paymentResults != null && paymentResults.size() > 0) {
                hasPendingOrder = true;
                titles.add("대기중인 주문");
            }
            titles.add("FAQ");
            titles.add(getResources().getString(R.string.bbg_text_feedback));
            titles.add(getResources().getString(R.string.bbg_text_feedback_list));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        /**
         * Positions match the titles list. With a pending order, 0 to 3 are pending orders, FAQ,
         * submit and replies; without one, the last three sit at 0 to 2. The submit page gets role
         * and zone under roleId, roleName, serverId and serverName, with zone mapped to server.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (hasPendingOrder) {
                switch (position) {
                    case 0:
                        fragment = new PendingOrderFragment();
                        break;
                    case 1:
                        fragment = WebFragment.newInstance(SdkPreferences.getFaqUrl(MAPICustomerServiceActivity.this), null);
                        break;
                    case 2:
                        fragment = new SubmitQuestionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("roleId", roleId);
                        bundle.putString("roleName", roleName);
                        bundle.putString("serverId", zoneId);
                        bundle.putString("serverName", zoneName);
                        fragment.setArguments(bundle);
                        break;
                    case 3:
                        fragment = new QuestionReplyFragment();
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        fragment = WebFragment.newInstance(SdkPreferences.getFaqUrl(MAPICustomerServiceActivity.this), null);
                        break;
                    case 1:
                        fragment = new SubmitQuestionFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("roleId", roleId);
                        bundle.putString("roleName", roleName);
                        bundle.putString("serverId", zoneId);
                        bundle.putString("serverName", zoneName);
                        fragment.setArguments(bundle);
                        break;
                    case 2:
                        fragment = new QuestionReplyFragment();
                        break;
                }
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eventReceiver != null) {
            eventReceiver.detach();
        }
        // Published after the receiver is detached, each time this activity is destroyed,
        // including after the back button calls finish.
        EventPublisher.instance().publish(SDKEventKey.ON_SHOW_FLOAT_WINDOW);
    }


}
