/*
 * Pages a fixed list of prebuilt views. instantiateItem adds the view at a position to the
 * container and returns that view as its key. destroyItem removes the view again, and
 * isViewFromObject matches by identity.
 */
package com.calvotor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages that are ready-made views, one per page, as IntroduceActivity's own pager adapter does.
 */
public class MyViewPagerAdapter extends PagerAdapter {
    /**
     * Each view may have only one parent, so it must not sit in another container while paged.
     */
    private List<? extends View> viewList;

    public MyViewPagerAdapter(Context context, List<? extends View> viewList) {
        this.viewList = viewList;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewList.get(position));
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
