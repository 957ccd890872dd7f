package com.calvotor.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.calvotor.watch.FenceAreaFragment2;
import com.calvotor.watch.FenceLineFragment2;

/**
 * The fence list's two pages: area fences (page 0) and route fences (page 1), titled by the
 * titles passed in, in that order.
 */
public class FencePageAdapter extends FragmentPagerAdapter {
    private final String[] titles;
    private FenceAreaFragment2 areaFragment;
    private FenceLineFragment2 lineFragment;

    public FencePageAdapter(FragmentManager fm, String[] titles) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? FenceAreaFragment2.newInstance() : FenceLineFragment2.newInstance();
    }

    /**
     * Keeps the fragment the pager really shows, which after a restore is the one the fragment
     * manager kept rather than a new one from getItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        if (position == 0) {
            areaFragment = (FenceAreaFragment2) fragment;
        } else {
            lineFragment = (FenceLineFragment2) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Null until the page's view exists; the page then reads the activity's lists itself.
     */
    public FenceAreaFragment2 getAreaFragment() {
        return areaFragment != null && areaFragment.getView() != null ? areaFragment : null;
    }

    public FenceLineFragment2 getLineFragment() {
        return lineFragment != null && lineFragment.getView() != null ? lineFragment : null;
    }
}
