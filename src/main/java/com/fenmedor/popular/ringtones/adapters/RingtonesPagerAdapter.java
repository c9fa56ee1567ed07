/*
 * Gives every page, whatever its position, a new downloaded ringtones fragment; the page list only
 * sets how many tabs there are and what they are titled.
 */
package com.fenmedor.popular.ringtones.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenmedor.popular.ringtones.adapter.BasePagerAdapter;
import com.fenmedor.popular.ringtones.classes.str_pager;
import com.fenmedor.popular.ringtones.fragments.DownloadedRingtonesFragment;

import java.util.List;

/**
 * Every page lists the downloaded ringtones.
 */
public class RingtonesPagerAdapter extends BasePagerAdapter {

    public RingtonesPagerAdapter(FragmentManager fm, List<str_pager> pages) {
        super(fm, pages);
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored, so two pages would show the same list.
        return DownloadedRingtonesFragment.newInstance();
    }
}
