package ralvavio.shareonwifi.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tabbed pager of the picker screens. Tab titles come from the adapter's getPageTitle and are
 * drawn by the PagerTabStrip the layout puts inside the pager.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
