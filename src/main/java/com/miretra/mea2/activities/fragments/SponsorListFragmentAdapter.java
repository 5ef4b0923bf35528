/*
 * Feeds a view pager with a single tab listing every sponsor, and keeps that tab's fragment in
 * step with the app data. The constructor builds the tab list, and getItem, getCount and
 * getPageTitle read it by position. SponsorsTabContent builds a SponsorsFragment whose onStart
 * callback calls refreshContent. That method reloads the sponsors from AppState, sorts them by
 * weight, wraps them in a section adapter and restores the scroll position. saveTabsState writes
 * each tab that has content into a Bundle under numbered keys, and the adapter's refreshContent
 * re-runs the reload for each such tab.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.SectionListAdapter;
import com.miretra.mea2.adapters.SponsorListAdapter;
import com.miretra.mea2.models.Sponsor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SponsorListFragmentAdapter extends FragmentPagerAdapter {

    public static final String TAG = SponsorListFragmentAdapter.class.getCanonicalName();
    /**
     * Holds how many fragments saveTabsState wrote, so the keys prefix+0 up to prefix+(count-1)
     * exist in the bundle.
     */
    public static final String BUNDLE_KEY_COUNT_TABS_SAVED = TAG + ".countTabsSaved";
    /**
     * A 0-based index is appended to this prefix, one index for each saved fragment.
     */
    public static final String BUNDLE_KEY_TAB_SAVED_PREFIX = TAG + ".tab";

    /**
     * Tabs in pager order, so a tab's index is its pager position.
     */
    private final List<TabContent> tabs = new ArrayList<TabContent>();

    private Activity activity;
    private AppState appState;
    /**
     * Kept so that saveTabsState can put the tab fragments into a bundle.
     */
    private FragmentManager fragmentManager;

    public SponsorListFragmentAdapter(FragmentManager fragmentManager, Activity activity) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        // createAdapter uses this AppState to load the sponsors each time a tab refreshes.
        this.appState = new AppState(activity);
        this.activity = activity;
        initTabs();
    }

    private void initTabs() {
        // Clearing first means the list never gains duplicate tabs if initTabs runs again.
        tabs.clear();
        tabs.add(new SponsorsTabContent(activity.getText(R.string.tab_all_title)));
    }

    @Override
    public Fragment getItem(int position) {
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

    /**
     * The index counts only saved tabs, so the keys stay dense: if only tabs 0 and 2 have content,
     * they are stored as prefix0 and prefix1, with a count of 2. Tabs without content are skipped.
     */
    public void saveTabsState(Bundle bundle) {
        int countTabsSaved = 0;
        for (TabContent eachTab : tabs) {
            if (eachTab.hasContent()) {
                fragmentManager.putFragment(bundle, BUNDLE_KEY_TAB_SAVED_PREFIX + countTabsSaved++, eachTab.getContent());
            }
        }
        bundle.putInt(BUNDLE_KEY_COUNT_TABS_SAVED, countTabsSaved);
    }

    /**
     * Only tabs that already have content are refreshed; the others are skipped.
     */
    public void refreshContent() {
        for (TabContent eachTab : tabs) {
            if (eachTab.hasContent()) {
                eachTab.refreshContent();
            }
        }
    }

    private final class SponsorsTabContent extends TabContent {

        private SponsorsTabContent(CharSequence title) {
            super(title);
        }

        @Override
        public Fragment buildContent() {
            SponsorsFragment sponsorsFragment = new SponsorsFragment();
            // Each time the fragment starts, its list is rebuilt from the current app data.
            sponsorsFragment.setSponsorsFragmentListener(new SponsorsFragment.SponsorsFragmentListener() {
                @Override
                public void onStart() {
                    SponsorsTabContent.this.refreshContent();
                }
            });
            return sponsorsFragment;
        }

        @Override
        public void refreshContent() {
            // The cast holds because this tab's buildContent always returns a SponsorsFragment.
            // The position is read before the adapter is replaced so that it can be restored
            // afterwards.
            SponsorsFragment sponsorsFragment = (SponsorsFragment) getContent();
            int currentScrollTo = sponsorsFragment.getListPosition(0);
            SectionListAdapter<Sponsor> sectionsAdapter = createAdapter();
            sponsorsFragment.setListAdapter(sectionsAdapter);
            // The position is restored only once the list is loaded.
            if (sponsorsFragment.isListLoaded()) {
                // Clamps to the last row (0 when none is left) when the old position is at or past
                // the new list's end. For example, an old position of 12 with 8 rows scrolls to 7.
                if (currentScrollTo >= sectionsAdapter.getCount()) {
                    sponsorsFragment.setListPosition(Math.max(sectionsAdapter.getCount() - 1, 0));
                } else {
                    sponsorsFragment.setListPosition(currentScrollTo);
                }
            }
        }

        private SectionListAdapter<Sponsor> createAdapter() {
            // The list returned by getSponsors is sorted in place by Sponsor.SORT_WEIGHT before it
            // is handed to the list adapter.
            List<Sponsor> sponsors = appState.loadData().getSponsors();
            Collections.sort(sponsors, Sponsor.SORT_WEIGHT);
            SponsorListAdapter sponsorListAdapter = new SponsorListAdapter(activity, sponsors);
            SectionListAdapter<Sponsor> sectionsAdapter = new SectionListAdapter<Sponsor>(
                    (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE), sponsorListAdapter) {
                @Override
                protected String computeSectionName(Sponsor sponsor) {
                    return null;
                }
            };
            return sectionsAdapter;
        }

    }

}
