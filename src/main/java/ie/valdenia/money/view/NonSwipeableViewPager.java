package ie.valdenia.money.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A {@link ViewPager} that doesn't allow swiping
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        replaceScroller();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never allow swiping to switch between pages
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Never allow swiping to switch between pages
        return false;
    }

    /**
     * Replace mScroller with a fixed-duration {@link android.widget.Scroller}
     */
    private void replaceScroller() {
        // Reaches ViewPager's private mScroller by name. If the field is absent, the error is
        // printed and the default scroller stays, so only page-change speed differs.
        try {
            Field mScroller = ViewPager.class
                    .getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(getContext());
            mScroller.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        /**
         * Pages change only from code, since touches are ignored. Every such scroll takes 350 ms,
         * whatever duration ViewPager asks for.
         */
        @Override
        public void startScroll(int x, int y, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(x, y, dx, dy, 350);
        }

    }
}
