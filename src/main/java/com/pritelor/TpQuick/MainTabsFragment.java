/*
 * Hosts a three-page ViewPager of call log, dialpad and contact search, tied to a TabLayout.
 * onCreateView takes an optional search query and number to dial from the activity's intent and
 * hands them to pages as they are created. Selecting the first page reloads the call log.
 * placeCall cleans a number and puts it on the dialpad. Live pages are tracked in one shared map
 * and reached through getFragment.
 */
package com.pritelor.TpQuick;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainTabsFragment extends Fragment implements ContactSearchFragment.OnContactSelectedListener, CallLogFragment.CallRequestListener {

    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    CallLogFragment callLogFragment;
    DialpadFragment dialpadFragment;

    TabPagerAdapter pagerAdapter;
    public static SharedPreferences prefs;
    String query = "";
    private String numberToDial;

    /**
     * Filled by instantiateItem and cleared by destroyItem. The adapter is an inner class, so
     * every TabPagerAdapter writes here, and getFragment on pagerAdapter finds pages even though
     * the ViewPager holds another adapter instance.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_layout, null);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        Intent intent = getActivity().getIntent();

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

        }

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        numberToDial = intent.getStringExtra("number_to_dial");
        if(null == numberToDial) numberToDial = "";
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        // Opens on the dialpad. setupWithViewPager creates the tabs from the adapter, so the icons
        // can only be set after it.
        viewPager.setCurrentItem(1);
        tabLayout.setupWithViewPager(viewPager);

        if (null != tabLayout) {
            tabLayout.getTabAt(0).setIcon(R.drawable.call_log_new);
            tabLayout.getTabAt(1).setIcon(R.drawable.dialpad_new);
            tabLayout.getTabAt(2).setIcon(R.drawable.contacts_new);
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPager.setCurrentItem(position);
                if (position == 0) {

                    // The fragment is null if page 0 has not been instantiated; otherwise its
                    // entries reload and any open action mode closes.
                    callLogFragment = (CallLogFragment) pagerAdapter.getFragment(0);
                    if (callLogFragment != null) {
                        callLogFragment.loadCallLogs();
                        if(null != callLogFragment.actionMode){
                            callLogFragment.actionMode.finish();
                        }
                    }

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    @Override
    public void placeCall(String number) {
        // Does nothing unless the dialpad page is instantiated. A number equal to the pref_key_ivr
        // preference passes through as is. Any other number loses a leading plus and every
        // character except digits, # and *, so +1 (555) 010-2030 becomes 15550102030.
        if (viewPager != null) {
            dialpadFragment = (DialpadFragment) pagerAdapter.getFragment(1);
            if (dialpadFragment != null) {
                viewPager.setCurrentItem(1);
                if (!prefs.getString("pref_key_ivr", "").equals(number)) {

                    if (number.startsWith("+")) {
                        number = number.substring(1, number.length());
                    }

                    for (int i = 0; i < number.length(); i++) {
                        if (!Character.isDigit(number.charAt(i)) && number.charAt(i) != '#' && number.charAt(i) != '*') {

                            number = number.substring(0, i) + number.substring(i + 1, number.length());
                            // Steps back so the character that shifted into position i is checked
                            // too.
                            i--;
                        }
                    }
                }
                dialpadFragment.setDialText(number);
            }
        }
    }


    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 gets the number to dial and 2 the search query; any other position yields
            // the call log.
            if (position == 1) {
                return DialpadFragment.newInstance(numberToDial);
            } else if (position == 2) {
                return ContactSearchFragment.newInstance(query);
            } else {
                return CallLogFragment.newInstance();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Recording here rather than in getItem also covers fragments the FragmentManager
            // reattaches, for which getItem is not called.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry makes getFragment return null once a page is destroyed.
            fragments.remove(position);
            Log.e("Delphine", "destroy Iem position  " + position);
            super.destroyItem(container, position, object);
        }
    }
}
