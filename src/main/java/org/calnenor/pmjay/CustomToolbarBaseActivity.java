package org.calnenor.pmjay;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/** The operator screens' base: it reaches the fingerprint RD service. */
public class CustomToolbarBaseActivity extends AppCompatActivity {
    /** One fingerprint, FMR and FIR, in a PID block of version 2.0. */
    private static final String PID_OPTIONS = "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" iCount=\"0\""
            + " pCount=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"UNKNOWN\" env=\"P\"/><CustOpts/></PidOptions>";

    /** Starts the RD service's capture; its reply comes back to onActivityResult as PID_DATA. */
    public void callBioMetricDevice(int requestCode) {
        Intent intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", PID_OPTIONS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, requestCode);
        } else {
            Toast.makeText(this, getString(R.string.checkRdService), Toast.LENGTH_LONG).show();
        }
    }
}
