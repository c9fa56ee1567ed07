/*
 * Gives every page, whatever its position, a new favourite ringtones fragment; the page list only
 * sets how many tabs there are and what they are titled.
 */
package com.fenmedor.popular.ringtones.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenmedor.popular.ringtones.adapter.BasePagerAdapter;
import com.fenmedor.popular.ringtones.classes.str_pager;
import com.fenmedor.popular.ringtones.fragments.FavoriteRingtonesFragment;

import java.util.List;

/**
 * Every page lists the favourite ringtones.
 */
public class FavoritesPagerAdapter extends BasePagerAdapter {

    public FavoritesPagerAdapter(FragmentManager fm, List<str_pager> pages) {
        super(fm, pages);
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored, so two pages would show the same list.
        return FavoriteRingtonesFragment.newInstance();
    }
}
