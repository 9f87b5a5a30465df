package org.calnenor.pmjay.activity.utility;

import android.app.Activity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.calnenor.pmjay.R;

/** Sets up each screen's action bar. */
public class CustomActionBar {
    private final Activity activity;

    public CustomActionBar(Activity activity) {
        this.activity = activity;
    }

    public void kiazalaSuspiciousCaseActivityAct() {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.suspiciousCases);
        }
    }
}
