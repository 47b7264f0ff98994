package com.calvotro.bp.tracker.aha;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that shows how to take a reading and leads on to the measuring screen.
 */
public class BPInstructionsActivityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_bpinstructions, container, false);
        view.findViewById(R.id.start_measurement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the activity, so its onActivityResult gets the request code.
                getActivity().startActivityForResult(new Intent(getActivity(), BPMeasureActivity.class),
                        HekaPlugin.REQUEST_CODE);
            }
        });
        return view;
    }
}
