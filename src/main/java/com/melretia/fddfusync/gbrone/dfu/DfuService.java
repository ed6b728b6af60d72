/*
 * Runs the Nordic DFU base service and names NotificationActivity as the activity its
 * notifications target.
 */
package com.melretia.fddfusync.gbrone.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }
}
