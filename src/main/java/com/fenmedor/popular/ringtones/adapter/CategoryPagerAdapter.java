/*
 * Turns each page entry into a paged ringtone list for that entry's category and sort order, so
 * every tab shows the same category in a different order; the count and titles come from
 * BasePagerAdapter.
 */
package com.fenmedor.popular.ringtones.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenmedor.popular.ringtones.classes.str_pager;
import com.fenmedor.popular.ringtones.fragments.PagedRingtoneFragment;

import java.util.List;

/**
 * One tab per sort order of a category's ringtones.
 */
public class CategoryPagerAdapter extends BasePagerAdapter {

    public CategoryPagerAdapter(FragmentManager fm, List<str_pager> pages) {
        super(fm, pages);
    }

    @Override
    public Fragment getItem(int position) {
        str_pager pager = pages.get(position);
        // A new fragment on each call, given only the two values it needs from the entry.
        return PagedRingtoneFragment.newInstance(pager.getCategory(), pager.getSort());
    }
}
