/*
 * Backs a ViewPager with one page per entry of the given list: the page count and every tab title
 * come from that list, and each subclass decides in getItem which fragment a position shows.
 */
package com.fenmedor.popular.ringtones.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenmedor.popular.ringtones.classes.str_pager;

import java.util.List;

/**
 * One page per str_pager, titled with its name. Subclasses build the page fragments.
 */
public abstract class BasePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Kept by reference, so a later change to the list changes the page count the pager sees.
     */
    protected List<str_pager> pages;

    public BasePagerAdapter(FragmentManager fm, List<str_pager> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside the list makes List.get throw.
        return pages.get(position).getName();
    }
}
