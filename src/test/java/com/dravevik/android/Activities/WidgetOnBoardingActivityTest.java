/*
 * Checks that the onboarding activity turns system-bar insets into padding on its root view and
 * finishes when its close button is clicked.
 */
package com.dravevik.android.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dravevik.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetOnBoardingActivityTest {

    @Test
    public void padsForSystemBarsAndClosesOnItsButton() {
        WidgetOnBoardingActivity activity = Robolectric.buildActivity(WidgetOnBoardingActivity.class).setup().get();
        View root = activity.findViewById(R.id.main);

        // Only the top and bottom insets are non-zero, 63 and 126, so the padding checks can tell
        // the two edges apart.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 63, 0, 126)).build());
        assertEquals(63, root.getPaddingTop());
        assertEquals(126, root.getPaddingBottom());

        // isFinishing becomes true as soon as finish is called, so the test does not need to wait
        // for the activity to be destroyed.
        activity.findViewById(R.id.close_modal_widget).performClick();
        assertTrue(activity.isFinishing());
    }
}
