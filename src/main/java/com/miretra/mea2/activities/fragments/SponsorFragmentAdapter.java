/*
 * Feeds a view pager with the tabs for one sponsor: the constructor fills a list with a single
 * details tab, and getItem, getCount and getPageTitle all read that list by position. The tab's
 * buildContent supplies a web view fragment that shows the sponsor's title and description.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.SponsorActivity;
import com.miretra.mea2.models.Sponsor;

import java.util.ArrayList;
import java.util.List;

public class SponsorFragmentAdapter extends FragmentPagerAdapter {

    private final List<TabContent> tabs = new ArrayList<TabContent>();

    public SponsorFragmentAdapter(FragmentManager fm, SponsorActivity activity, final Sponsor sponsor) {
        super(fm);
        tabs.add(new TabContent(activity.getText(R.string.tab_details_title)) {
            @Override
            public Fragment buildContent() {
                // Only the sponsor's title and description are passed; the four trailing arguments
                // are null.
                return WebViewFragment.newFragmentInstance(sponsor.getTitle(), sponsor.getDescription(), null, null, null, null);
            }
        });
    }

    @Override
    public Fragment getItem(int position) {
        // The assert runs only when assertions are enabled; otherwise an out-of-range position
        // fails in tabs.get.
        assert position >= 0 && position < tabs.size();
        return tabs.get(position).getContent();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }
}
