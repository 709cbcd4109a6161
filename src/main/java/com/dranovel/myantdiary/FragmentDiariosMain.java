/*
 * Builds a four-page tabbed screen over a ViewPager. The adapter maps position 1 to followed
 * diaries, 2 to top diaries, 3 to top users and 0, through the default branch, to all diaries, and
 * getPageTitle uses the same mapping for the tab labels. Once the tabs are bound, the pager moves
 * to the page named by the optional "tab" integer argument.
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
 * Diaries section: tabs with all diaries (search), followed diaries, top diaries and top users.
 * The "tab" argument names the tab it opens on.
 */
public class FragmentDiariosMain extends Fragment {

    public FragmentDiariosMain() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diarios_main, container, false);

        ViewPager viewPager = view.findViewById(R.id.viewpager_diarios);
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));

        TabLayout tabLayout = view.findViewById(R.id.tabs_diarios);
        tabLayout.setupWithViewPager(viewPager);

        // With no arguments, or no "tab" key, page 0 is used; an argument of tab=3 opens the top
        // users page instead.
        int tab = 0;
        if (getArguments() != null) {
            tab = getArguments().getInt("tab", 0);
        }
        // ViewPager clamps out-of-range values, so a tab above 3 lands on the last page and a
        // negative one lands on page 0.
        viewPager.setCurrentItem(tab);

        return view;
    }

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Positions 1 to 3 each get their own page; 0, the only other value getCount allows,
            // falls to the default all-diaries page.
            switch (position) {
                case 1:
                    return new FragmentDiariosSeguidos();
                case 2:
                    return new FragmentTopDiarios();
                case 3:
                    return new FragmentTopUsuarios();
                default:
                    return new FragmentDiarios();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 1:
                    return getString(R.string.tab_diarios_seguidos);
                case 2:
                    return getString(R.string.tab_top_diarios);
                case 3:
                    return getString(R.string.tab_top_usuarios);
                default:
                    return getString(R.string.tab_todos_diarios);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
