/*
 * Supplies the main screen's ViewPager with one fragment per tab, and each fragment only inflates
 * a layout chosen by position from a fixed table. getItem builds a TabFragment that carries that
 * layout id in its arguments. getCount caps the page count at the table's length, so a larger tab
 * count never asks for a missing layout.
 */
package com.selnebex.uniterm.uniterm;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selnebex.uniterm.R;

/**
 * The main screen's pages, in tab order: transactions, reports, diagnostics. The buttons on each
 * page call the activity's handlers through android:onClick.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    /**
     * The array index is the page position, so a new page needs its layout added here in tab
     * order.
     */
    private static final int[] pageLayouts = {
            R.layout.fragment_transactions,
            R.layout.fragment_reports,
            R.layout.fragment_diagnostics
    };

    private final int tabCount;

    public TabPagerAdapter(FragmentManager fm, int tabCount) {
        // With this behavior only the page on screen reaches the resumed state; the other pages
        // stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        return TabFragment.newInstance(pageLayouts[position]);
    }

    @Override
    public int getCount() {
        // Example: a tab count of 4 still gives 3 pages and a count of 2 gives 2, so every
        // position stays inside pageLayouts.
        return Math.min(tabCount, pageLayouts.length);
    }

    /**
     * A page that only inflates the layout given in its arguments.
     */
    public static class TabFragment extends Fragment {
        private static final String ARG_LAYOUT = "layout";

        /**
         * The layout id goes in the arguments bundle rather than a field, so a fragment recreated
         * by the fragment manager after a restore keeps its layout.
         */
        static TabFragment newInstance(int layoutId) {
            TabFragment fragment = new TabFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT, layoutId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // requireArguments throws if the fragment was created without newInstance.
            return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false);
        }
    }
}
