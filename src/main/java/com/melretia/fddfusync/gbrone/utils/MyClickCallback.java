/*
 * Reports which button of a two-button alert dialog was tapped.
 */
package com.melretia.fddfusync.gbrone.utils;

public interface MyClickCallback {
    void onPositiveClick();

    void onNegativeClick();
}
