/*
 * Activity that finishes itself as soon as it is created, so launching it from a notification
 * shows no screen of its own.
 */
package com.melretia.fddfusync.gbrone.dfu;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {
    public NotificationActivity() {
        /* Do nothing */
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
