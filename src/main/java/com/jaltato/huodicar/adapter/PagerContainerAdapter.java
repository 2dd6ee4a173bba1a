/*
 * Supplies a caller-given list of fragments to a ViewPager through FragmentPagerAdapter, one page
 * per fragment in list order. A null list means zero pages, and getItem then returns null.
 */
package com.jaltato.huodicar.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class PagerContainerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public PagerContainerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments != null ? fragments.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

}
