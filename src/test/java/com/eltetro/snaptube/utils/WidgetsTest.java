/*
 * Checks the custom widgets on GuideActivity's layout and the touch gate in ViewsPager. The first
 * test reads the start button's background resource, the font of the text view next to it and the
 * activity its click starts. The second gives a ViewsPager a two-page adapter and shows that
 * setTouched(false) makes it refuse both touch handling and interception.
 */
package com.eltetro.snaptube.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.eltetro.snaptube.R;
import com.eltetro.snaptube.activity.GuideActivity;
import com.eltetro.snaptube.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void theGuideShowsCustomTextAndACustomButtonThatOpensTheBrowser() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        CustomButton button = guide.findViewById(R.id.btn_start);
        // Robolectric records the resource id a drawable was inflated from, which proves the
        // button's background.
        assertEquals(R.drawable.button, shadowOf(button.getBackground()).getCreatedFromResId());

        // Expects the CustomText to be the first child of the button's parent in the layout.
        CustomText text = (CustomText) ((ViewGroup) button.getParent()).getChildAt(0);
        // The asset path the typeface was created from is reported as its family name.
        assertEquals("fonts/bree_serif.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());

        button.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void viewsPagerIgnoresTouchesWhileNotTouched() {
        final FrameLayout layout = new FrameLayout(Robolectric.setupActivity(GuideActivity.class));
        ViewsPager pager = new ViewsPager(layout.getContext());
        layout.addView(pager);
        // ViewPager's own onTouchEvent rejects events while it has no pages, so two pages are
        // needed for the first assertTrue to show the gate open.
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 2; }
            public boolean isViewFromObject(View view, Object object) { return view == object; }
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }
        });
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // Before setTouched(false) the pager handles touches.
        assertTrue(pager.onTouchEvent(down));
        pager.setTouched(false);
        assertFalse(pager.onTouchEvent(down));
        // Closing the gate also stops it from intercepting touches from its children.
        assertFalse(pager.onInterceptTouchEvent(down));
    }
}
