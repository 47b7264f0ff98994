/*
 * Starts BPResultActivity with a reading as intent extras and checks the numbers shown. It then
 * feeds readings straight to the fragment's showValues and checks how each AHA category colours
 * both pressure fields and whether the emergency message shows.
 */
package com.calvotro.bp.tracker.aha;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The result screen's AHA categories: background colour, text colour and the emergency text.
 */
@RunWith(RobolectricTestRunner.class)
public class BPResultActivityTest {

    @Test
    public void categoriesColourTheReading() {
        Intent intent = new Intent().putExtra("systolic", 181).putExtra("diastolic", 70).putExtra("heartrate", 64);
        BPResultActivity activity = Robolectric.buildActivity(BPResultActivity.class, intent).setup().get();
        BPResultActivityFragment fragment = (BPResultActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        TextView systolic = activity.findViewById(R.id.systolic);
        assertEquals("181", systolic.getText().toString());
        assertEquals("64", ((TextView) activity.findViewById(R.id.heartrate)).getText().toString());
        check(activity, R.color.bp_hyper3_color, Color.WHITE, View.VISIBLE);

        // A diastolic of 121 on its own is expected to give the top category, as a systolic of 181
        // did.
        fragment.showValues(120, 121, 70);
        check(activity, R.color.bp_hyper3_color, Color.WHITE, View.VISIBLE);
        // The remaining cases step down one category each, to normal at 110/70; the text turns
        // black from hyper1 down.
        fragment.showValues(150, 70, 70);
        check(activity, R.color.bp_hyper2_color, Color.WHITE, View.GONE);
        fragment.showValues(125, 85, 70);
        check(activity, R.color.bp_hyper1_color, Color.BLACK, View.GONE);
        fragment.showValues(125, 75, 70);
        check(activity, R.color.bp_prehyper_color, Color.BLACK, View.GONE);
        fragment.showValues(110, 70, 70);
        check(activity, R.color.bp_normal_color, Color.BLACK, View.GONE);
    }

    /**
     * Both pressure fields share the category's background and text colour, and the background is
     * expected to be a plain ColorDrawable.
     */
    private static void check(BPResultActivity activity, int background, int text, int emergency) {
        for (int id : new int[]{R.id.systolic, R.id.diastolic}) {
            TextView value = activity.findViewById(id);
            assertEquals(activity.getColor(background), ((ColorDrawable) value.getBackground()).getColor());
            assertEquals(text, value.getCurrentTextColor());
        }
        // Across these cases, only the top category shows the emergency message.
        assertEquals(emergency, activity.findViewById(R.id.emergencyMessage).getVisibility());
    }
}
