/*
 * Serves pages from a fragment list supplied by the caller through either constructor or setList.
 * getItem and getCount read that list directly, so it must be set before the pager asks for them.
 */
package com.zentano.sutang.personal;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    List<Fragment> fragments;

    public MyFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setList(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    public MyFragmentStatePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void destroy() {
        if (fragments != null) {
            // Clears the caller's list object itself, and getCount then returns 0.
            fragments.clear();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so all
        // pages are rebuilt from the current list.
        return POSITION_NONE;
    }
}
