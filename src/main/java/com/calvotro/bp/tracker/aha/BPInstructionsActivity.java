package com.calvotro.bp.tracker.aha;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class BPInstructionsActivity extends AppCompatActivity {

    public final static String TAG = "BPInstructionsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bpinstructions);
        this.setTitle("Instructions");
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only HekaPlugin.REQUEST_CODE is handled. The child's data is passed on with RESULT_OK
        // whatever result code it reported, and this screen closes. Other codes are ignored.
        switch (requestCode) {
            case HekaPlugin.REQUEST_CODE:
                Log.d(TAG, "Received response, passing it upstream");
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
