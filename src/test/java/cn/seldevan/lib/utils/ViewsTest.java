/*
 * Drives two custom views in a bare Robolectric activity. Block records each BlockView callback in
 * _events with its own name, so one list shows the order in which sibling blocks are initialised,
 * shown, hidden and clicked. The first test checks that sibling blocks in one container show one
 * at a time and that switchTo moves by id, carrying parameters. The second lays out a paging view
 * three pages wide and checks which page it reports when a touch ends or is cancelled.
 */
package cn.seldevan.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final List<String> _events = new ArrayList<>();

    private class Block extends BlockView {
        private final String _name;

        Block(Context context, String name, int id) {
            super(context);
            _name = name;
            setId(id);
        }

        public void onInit() { _events.add(_name + ".init"); }
        /**
         * The "p" parameter, when switchTo passed one, is appended to the event.
         */
        public void onShow() { _events.add(_name + ".show" + (getParam("p") == null ? "" : getParam("p"))); }
        public void onHide() { _events.add(_name + ".hide"); }
        public void onClick() { _events.add(_name + ".click"); }
    }

    @Test
    public void blocksShowOneAtATime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        Block a = new Block(activity, "a", 1);
        Block b = new Block(activity, "b", 2);
        // b starts gone, so on attach only a is shown.
        b.setVisibility(View.GONE);
        container.addView(a);
        container.addView(b);
        activity.setContentView(container);
        // Attaching inits both blocks but shows only the visible one.
        assertEquals(List.of("a.init", "a.show", "b.init"), _events);

        _events.clear();
        b.show();
        assertEquals(List.of("a.hide", "b.show"), _events);
        // blockIsVisible asks about the sibling with that id; an id with no sibling gives false.
        assertFalse(b.blockIsVisible(1));
        assertTrue(a.blockIsVisible(2));
        assertFalse(a.blockIsVisible(99));

        _events.clear();
        b.switchTo(1, Map.of("p", "!"));
        // No sibling has id 99, so this adds no events and a stays shown.
        b.switchTo(99);
        b.switchTo(2);
        // A click on a block reaches its onClick.
        a.performClick();
        assertEquals(List.of("b.hide", "a.show!", "a.hide", "b.show", "a.click"), _events);
    }

    @Test
    public void pagingSnapsToTheNearestPageWhenATouchEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KHorizontalPagingView paging = new KHorizontalPagingView(activity);
        LinearLayout pages = new LinearLayout(activity);
        // 300 pixels of content in a 100-pixel viewport make three pages, 0 to 2, and a largest
        // scroll of 200.
        pages.addView(new View(activity), new LinearLayout.LayoutParams(300, 100));
        paging.addView(pages);
        activity.setContentView(paging, new android.view.ViewGroup.LayoutParams(100, 100));
        paging.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        paging.layout(0, 0, 100, 100);
        List<Integer> pagesTold = new ArrayList<>();
        paging.setDelegate(new KHorizontalPagingView.KHorizontalPagingViewDelegate() {
            public void onPaging(int portion) { pagesTold.add(portion); }
            public void onScroll(int scrollX, int scrollY) { }
        });
        long now = SystemClock.uptimeMillis();
        // At 160 the nearest page start is 200, 40 away against 60 to 100, so the touch end
        // reports page 2.
        paging.scrollTo(160, 0);
        // ACTION_DOWN is consumed while scrolling is enabled.
        assertTrue(paging.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        paging.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
        // At 40 the nearest page start is 0; a cancelled touch snaps just as a lifted one does.
        paging.scrollTo(40, 0);
        paging.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 50, 50, 0));
        assertEquals(List.of(2, 0), pagesTold);

        paging.setScrollEnabled(false);
        // With scrolling disabled the touch is not consumed and no page is reported.
        assertFalse(paging.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0)));
        assertEquals(2, pagesTold.size());
    }
}
