/*
 * Shows a two-page tabbed screen: the ViewPager gets an adapter that gives position 1 the
 * notifications fragment and any other position the news fragment, and the TabLayout is bound to
 * that pager, so its tabs take their labels from getPageTitle and follow swipes.
 */
package com.dranovel.myantdiary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Updates section: tabs with the news and the user's notifications.
 */
public class FragmentActualizaciones extends Fragment {

    public FragmentActualizaciones() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_actualizaciones, container, false);

        ViewPager viewPager = view.findViewById(R.id.viewpager_actualizaciones);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than to the activity's.
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));

        TabLayout tabLayout = view.findViewById(R.id.tabs_actualizaciones);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            // With this behavior only the page on screen is resumed, and the other page stops at
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == 1) {
                return new FragmentNotificaciones();
            }
            return new FragmentNoticias();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 1) {
                return getString(R.string.tab_notificaciones);
            }
            return getString(R.string.tab_noticias);
        }

        @Override
        public int getCount() {
            // getItem and getPageTitle both rely on this count of 2, so the only positions are 0
            // and 1.
            return 2;
        }
    }
}
