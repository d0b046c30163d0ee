/*
 * Builds the drawer's list of four section titles and forwards taps to the host activity through
 * NavigationDrawerCallbacks. onCreateView creates the list; the host must then call setUp to bind
 * the DrawerLayout and the action bar toggle. onOptionsItemSelected passes the home button to that
 * toggle. The drawer layout and container view are filled by setUp and read by the click handler.
 */
package com.norsano.recorder;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer's list of sections. Picking one closes the drawer and hands its 0-based
 * position to the host activity, which is the callback.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that holds this fragment.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * position is the row index: 0 for section1 up to 3 for section4.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ListView, because it is cast and returned as the fragment's
        // whole view.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
                new String[] {
                    getString(R.string.title_section1),
                    getString(R.string.title_section2),
                    getString(R.string.title_section3),
                    getString(R.string.title_section4),
                }));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checking the row keeps it highlighted, through the activated list item layout.
                mDrawerListView.setItemChecked(position, true);
                // mDrawerLayout stays null until setUp runs, so a tap before that skips closing
                // but still reaches the callback.
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
            }
        });
        return mDrawerListView;
    }

    /**
     * Ties the drawer to the layout: it opens by a swipe from the edge and by the action bar's home
     * button.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The view found by fragmentId is the drawer that closeDrawer closes on each pick.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Makes the toggle's icon match whether the drawer is open right now.
        mDrawerToggle.syncState();
        // The options menu is turned on only here, so onOptionsItemSelected cannot run before
        // mDrawerToggle exists.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button press to open or close the drawer; every other item
        // goes to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
