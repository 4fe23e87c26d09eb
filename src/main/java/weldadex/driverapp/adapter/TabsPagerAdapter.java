/*
 * Supplies the pages of a tabbed pager: the routes list fragment always, plus a
 * RouteDetailsActivity fragment as a second page only for resupply drivers. Calling update() makes
 * the pager re-query item positions, which lets each UpdatableFragment refresh itself while
 * staying in place.
 */
package weldadex.driverapp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import weldadex.driverapp.activity.RouteDetailsActivity;
import weldadex.driverapp.activity.UpdatableFragment;
import weldadex.driverapp.fragment.MyRoutesListFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    private boolean isResupplyDriver;

    public TabsPagerAdapter(FragmentManager fm, boolean isResupplyDriver) {
        super(fm);
        this.isResupplyDriver = isResupplyDriver;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0 and 1 return null; with getCount() at 1 the pager asks only for
        // position 0.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new MyRoutesListFragment();
                break;
            case 1:
                fragment = new RouteDetailsActivity();
                break;
        }

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof UpdatableFragment) {
            ((UpdatableFragment) object).update();
        }
        //don't return POSITION_NONE, avoid fragment recreation.
        return super.getItemPosition(object);
    }

    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return isResupplyDriver ? 2 : 1;
    }
}
