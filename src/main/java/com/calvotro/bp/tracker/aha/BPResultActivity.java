/*
 * Copies systolic, diastolic and heartrate from the launching intent into public fields, using 0
 * for any missing extra. BPResultActivityFragment reads these fields to display the values and to
 * return them.
 */
package com.calvotro.bp.tracker.aha;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BPResultActivity extends AppCompatActivity {

    public int systolic;
    public int diastolic;
    public int heartrate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        systolic = intent.getIntExtra("systolic",0);
        diastolic = intent.getIntExtra("diastolic",0);
        heartrate = intent.getIntExtra("heartrate",0);

        setContentView(R.layout.activity_bpresult);
        this.setTitle("Blood Pressure Result");
    }
}
