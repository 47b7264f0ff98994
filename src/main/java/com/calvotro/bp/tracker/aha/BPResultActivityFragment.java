/*
 * Displays the reading held by the host BPResultActivity and colours the systolic and diastolic
 * views by a category chosen from both values. A warning is shown above the thresholds that also
 * select HYPER3. The accept button returns the same three values to the caller as a RESULT_OK
 * intent and closes the screen.
 */
package com.calvotro.bp.tracker.aha;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Fragment that shows a blood pressure reading colored by its AHA category.
 */
public class BPResultActivityFragment extends Fragment {

    private TextView systolic;
    private TextView diastolic;
    private TextView heartrate;
    private TextView emergencyMessage;
    private Button acceptButton;

    // Catagory indexes
    private static final int LOW = 0;
    private static final int NORMAL = 1;
    private static final int PRE_HYPER = 2;
    private static final int HYPER1 = 3;
    private static final int HYPER2 = 4;
    private static final int HYPER3 = 5;

    // Catagory colors
    private static final int BP_COLORS[] = {
            R.color.bp_low_color, R.color.bp_normal_color, R.color.bp_prehyper_color,
            R.color.bp_hyper1_color, R.color.bp_hyper2_color, R.color.bp_hyper3_color
    };

    public void showValues(int systolicValue, int diastolicValue, int heartrateValue) {
        // Uses the same thresholds as the HYPER3 check, so the warning and the highest category
        // always appear together.
        emergencyMessage.setVisibility( ((systolicValue > 180) || (diastolicValue > 120)) ? View.VISIBLE: View.GONE );
        systolic.setText(systolicValue + "");
        diastolic.setText(diastolicValue + "");
        heartrate.setText(heartrateValue + "");

        int category = determineAHACategoryIndex(systolicValue, diastolicValue);
        // The category is an index into BP_COLORS, so the category constants and the array order
        // must stay aligned.
        int color = BP_COLORS[category];
        systolic.setBackgroundResource(color);
        diastolic.setBackgroundResource(color);

        // White text on the two darkest categories, black on all others.
        if (category == HYPER3 || category == HYPER2) {
            systolic.setTextColor(Color.WHITE);
            diastolic.setTextColor(Color.WHITE);
        } else {
            systolic.setTextColor(Color.BLACK);
            diastolic.setTextColor(Color.BLACK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_bpresult, container, false);

        systolic = (TextView) view.findViewById(R.id.systolic);
        diastolic = (TextView) view.findViewById(R.id.diastolic);
        heartrate = (TextView) view.findViewById(R.id.heartrate);
        emergencyMessage = (TextView) view.findViewById(R.id.emergencyMessage);

        // The host must be a BPResultActivity; its values are read once when the view is created.
        BPResultActivity activity = (BPResultActivity) getActivity();
        showValues(activity.systolic, activity.diastolic, activity.heartrate);

        acceptButton = (Button) view.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same extra keys the activity was started with, so the caller reads
                // input and output the same way.
                Intent data = new Intent();
                data.putExtra("systolic", activity.systolic);
                data.putExtra("diastolic", activity.diastolic);
                data.putExtra("heartrate", activity.heartrate);
                activity.setResult(BPResultActivity.RESULT_OK, data);
                activity.finish();
            }
        });

        return view;
    }

    /**
     * Checks run from the highest category down and the first match wins, so the worse of the two
     * values decides. Examples: 135/95 gives HYPER2 from the diastolic, although the systolic
     * alone would give HYPER1; 125/85 gives HYPER1; 125/75 gives PRE_HYPER; 110/70 and 0/0 give
     * NORMAL.
     */
    private int determineAHACategoryIndex(int systolic, int diastolic) {
        if (systolic > 180 || diastolic > 120) {
            return HYPER3;
        }

        // && binds tighter than ||, so either value falling in its range is enough.
        if ((systolic >= 140) && (systolic <= 180) || (diastolic >= 90) && (diastolic <= 120)) {
            return HYPER2;
        } else if ((systolic >= 130) && (systolic < 140) || (diastolic >= 80) && (diastolic < 90)) {
            return HYPER1;
        } else if ((systolic >= 120) && (systolic < 130) && (diastolic < 80)) {
            return PRE_HYPER;
        } else {
            return NORMAL;
        }
    }
}
