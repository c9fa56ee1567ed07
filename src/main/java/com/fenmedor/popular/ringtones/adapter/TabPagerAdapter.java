/*
 * Builds the main screen's pages: position 0 is the category list and every other position is a
 * ringtone list given the position itself as its type, so the page list's order must match those
 * type numbers.
 */
package com.fenmedor.popular.ringtones.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fenmedor.popular.ringtones.classes.str_pager;
import com.fenmedor.popular.ringtones.fragments.CategoryListFragment;
import com.fenmedor.popular.ringtones.fragments.RingtoneListFragment;

import java.util.List;

/**
 * Main tabs: 0 Categories, then 1 Featured, 2 Popular and 3 New, each a ringtone list of that type.
 */
public class TabPagerAdapter extends BasePagerAdapter {

    public TabPagerAdapter(FragmentManager fm, List<str_pager> pages) {
        super(fm, pages);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return CategoryListFragment.newInstance(false);
        }
        // Position 2, for example, asks RingtoneListFragment for list type 2, the Popular list in
        // the order the class comment gives.
        return RingtoneListFragment.newInstance(position);
    }
}
