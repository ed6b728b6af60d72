/*
 * Data binding adapters for TextView: "int" shows a number as text, and "connectionStatus" shows a
 * status label chosen by a Common constant, passing Language.get a key and an English default
 * text.
 */
package com.melretia.fddfusync.gbrone.utils;

import android.widget.TextView;

import com.zendeto.androidlelibrary.localization.Language;

public class BindingAdapter {

    @androidx.databinding.BindingAdapter("int")
    public static void setInteger(TextView view, int value) {
        // String.valueOf is needed because setText(int) would treat the number as a string
        // resource id.
        view.setText(String.valueOf(value));
    }

    @androidx.databinding.BindingAdapter("connectionStatus")
    public static void setConnectionStatus(TextView view, int connectionStatus) {
        // There is no default case, so a status that matches none of the four constants leaves the
        // view's text unchanged.
        Language language = Language.getInstance();

        // 1 scanning, 2 connecting, 3 connected, 4 process complete
        switch (connectionStatus) {
            case Common.SCANNING:
                view.setText(language.get("Scanning", "Scanning..."));
                break;

            case Common.CONNECTING:
                view.setText(language.get("Connecting", "Connecting..."));
                break;

            case Common.CONNECTED:
                view.setText(language.get("Connected", "Connected"));
                break;

            case Common.COMPLETED:
                view.setText(language.get("DataProcessComplete", "Process has been completed for all the devices. \\n %s \\n %s"));
                break;


        }
    }

}
