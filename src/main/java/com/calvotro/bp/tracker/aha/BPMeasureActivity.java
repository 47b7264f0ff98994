package com.calvotro.bp.tracker.aha;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calvotro.bp.support.devices.BluetoothActivity;

public class BPMeasureActivity extends BluetoothActivity {

    public final static String TAG = "BPMeasureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpmeasure);
        this.setTitle("Measure");
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BPMeasureActivityFragment starts BPResultActivity with HekaPlugin.REQUEST_CODE
        // through this activity, so the result lands here. It is forwarded as RESULT_OK and this
        // screen closes.
        switch (requestCode) {
            case HekaPlugin.REQUEST_CODE:
                Log.d(TAG, "Received response, passing it upstream, requestCode: " + requestCode);
                setResult(RESULT_OK, data);
                finish();
                break;
        }


    }
}
