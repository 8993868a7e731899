package hk.com.drarenor.kcb.app.Passenger;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Pages of RouteInformationActivity, in the order of its bottom navigation items: the current
 * departures page only when the route has a mode, then stops, timetable and notices.
 */
public class RouteInformationViewPagerAdapter extends FragmentStateAdapter {

    private final boolean isGpsMode;

    public RouteInformationViewPagerAdapter(@NonNull FragmentActivity fragmentActivity, boolean isGpsMode) {
        super(fragmentActivity);
        this.isGpsMode = isGpsMode;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (isGpsMode ? position : position + 1) {
            case 0:
                return CurrentFragment.newInstance();
            case 1:
                return StopListFragment.newInstance();
            case 2:
                return TimeTableFragment.newInstance();
            default:
                return NoticeFragment.newInstance();
        }
    }

    @Override
    public int getItemCount() {
        return isGpsMode ? 4 : 3;
    }
}
