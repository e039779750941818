/*
 * Moves the ViewPager to the page whose index matches the tab the user picks. Unselecting or
 * reselecting a tab does nothing, so tapping the current tab leaves the page as it is.
 */
package com.selnebex.uniterm.uniterm;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Shows the page of the selected tab.
 */
public class TabPageChangeListener implements TabLayout.OnTabSelectedListener {
    private final ViewPager viewPager;

    public TabPageChangeListener(Activity activity, ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions map one-to-one onto page indexes, so the tab order must match the page
        // order in TabPagerAdapter.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
