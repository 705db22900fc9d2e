/*
 * Tests RangeSeekBar on a 1000-pixel-wide layout spanning values 0 to 5000. Touches are placed
 * with the bar's own valueToX, so the positions do not depend on padding or thumb size. The first
 * test checks that a thumb dragged past the other, or off either end, is clamped. The second
 * checks that the listener hears a drag only at release, unless notifying while dragging is on.
 */
package com.elsner.VideoConverter.Utils;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.elsner.VideoConverter.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {
    public RangeSeekBar bar;
    public List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        bar = new RangeSeekBar(RuntimeEnvironment.getApplication(), null);
        // No layout pass runs for a bare view, so the size is set by hand; valueToX needs a width.
        bar.layout(0, 0, 1000, 40);
        // As the screens do: the selection first, then its range.
        bar.setSelectedMinValue(0);
        bar.setSelectedMaxValue(5000);
        bar.setRangeValues(0, 5000);
        // The listener is set last, so the setup calls above put nothing in heard.
        bar.setOnRangeSeekBarChangeListener((widget, min, max) -> heard.add(min + "-" + max));
    }

    public String selection() {
        return bar.getSelectedMinValue() + "-" + bar.getSelectedMaxValue();
    }

    @Test
    public void aSelectionSetBeforeItsRangeSurvivesItAndThumbsStayInsideWithMinBelowMax() {
        assertEquals("0-5000", selection());
        // The max thumb goes from 5000 to 3000. The min thumb is then dragged to 4000 and stops at
        // the max, giving 3000-3000.
        Media.drag(bar, bar.valueToX(5000), bar.valueToX(3000), true);
        Media.drag(bar, bar.valueToX(0), bar.valueToX(4000), true);
        assertEquals("3000-3000", selection());
        // With both thumbs at 3000, a drag to x 5000, far past the 1000-wide bar, clamps one thumb
        // at 5000. A drag to -500 then clamps the other at 0.
        Media.drag(bar, bar.valueToX(3000), 5000, true);
        assertEquals("3000-5000", selection());
        Media.drag(bar, bar.valueToX(3000), -500, true);
        assertEquals("0-5000", selection());
    }

    @Test
    public void theListenerHearsTheReleaseAndTheDragOnlyWhenNotifying() {
        Media.drag(bar, bar.valueToX(0), bar.valueToX(1000), false);
        assertEquals(0, heard.size());
        // This UP at 2000 ends the drag still held at 1000, and the listener hears the selection
        // once, as 2000-5000.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, bar.valueToX(2000), 20, 0));
        assertEquals("[2000-5000]", heard.toString());

        bar.setNotifyWhileDragging(true);
        Media.drag(bar, bar.valueToX(5000), bar.valueToX(4000), false);
        assertEquals("[2000-5000, 2000-4000]", heard.toString());
    }
}
