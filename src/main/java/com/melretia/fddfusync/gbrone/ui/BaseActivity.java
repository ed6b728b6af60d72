package com.melretia.fddfusync.gbrone.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melretia.fddfusync.gbrone.R;

/**
 * Subclasses get init, setListener and process called in that order from onCreate, after
 * super.onCreate.
 */
abstract public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When init returns false, listeners are not set and process never runs.
        if (init()) {
            setListener();
            process();
        }
    }

    /**
     * Prepares the screen
     *
     * @return false to skip setting listeners and processing
     */
    public abstract boolean init();

    /**
     * Method for initializing listeners
     **/
    public abstract void setListener();

    /**
     * Runs the screen's work after the listeners are set
     **/
    public abstract void process();

    /**
     * Does nothing when the theme provides no support action bar.
     */
    protected void setLogoInActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_action_inner_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
    }
}
