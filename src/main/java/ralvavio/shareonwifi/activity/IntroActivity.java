/*
 * First-run intro that pages through four IntroFragment instances. When an IntroFinishEvent is
 * delivered while the activity is resumed, it records the user as old in preferences, opens
 * MainActivity and finishes itself.
 */
package ralvavio.shareonwifi.activity;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.analytics.Analytics;
import ralvavio.shareonwifi.bus.IntroFinishEvent;
import ralvavio.shareonwifi.fragments.IntroFragment;
import ralvavio.shareonwifi.util.SharedPrefUtil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.greenrobot.eventbus.Subscribe;

/**
 * First-run intro: the four IntroFragment pages in a pager. Done on the last page ends it for good.
 */
public class IntroActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        pager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged in onResume, so each return to the screen counts as a view.
        Analytics.log("SCREEN_INTRO");
    }

    /**
     * No thread mode is given, so the handler runs on the thread that posted the event.
     */
    @Subscribe
    public void onIntroFinishEvent(IntroFinishEvent event){
        // Marked as old, MainActivity no longer sends the user here.
        SharedPrefUtil.setIsOldUser(this, true);
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the intro from the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }

    private static class IntroPagerAdapter extends FragmentPagerAdapter {

        IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // IntroFragment pages are numbered from 1.
            return IntroFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Positions 0 to 3 become IntroFragment pages 1 to 4.
            return 4;
        }
    }
}
