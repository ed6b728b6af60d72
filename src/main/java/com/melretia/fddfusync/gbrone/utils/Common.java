/*
 * Holds app-wide constants and static helpers for an Android app that talks to Bluetooth LE
 * devices. The helpers build storage paths and download URLs, ask the user to exempt the app from
 * battery optimization, show alert dialogs and move to the home or login screen. They also turn
 * the Bluetooth adapter off, start the upload service and turn HTTP status codes into localized
 * messages. Dialog text comes from the Language singleton with English defaults, and failures in
 * the dialog and doze helpers are logged through MyBugfender rather than thrown. Logout and
 * session expiry both clear the stored token and stop UploadDataService before opening
 * LoginActivity on a fresh task.
 */
package com.melretia.fddfusync.gbrone.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.melretia.fddfusync.gbrone.ui.HomeActivity;
import com.melretia.fddfusync.gbrone.ui.LoginActivity;
import com.zendeto.androidlelibrary.ble.BluetoothUtils;
import com.zendeto.androidlelibrary.ble.ScanType;
import com.zendeto.androidlelibrary.config.HarborCredentials;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.localization.Language;

import java.io.File;

public class Common {

    private static final String TAG = "Common";
    public static final String BASE_FOLDER_NAME = "FaultyDeviceCCH";

    public static final String CLOSE = "Close";
    public static final String OPEN = "Open";
    public static final int commandDelay = 0;
    public static HarborCredentials harborCredentials;

    public static final ScanType SCAN_DEVICE = ScanType.SmartDevices;

    public static final int SCANNING_TIME = 5 * 60 * 1000;

    public static final String TEST_RANDOM_MAC = "F8:73:75:96:D6:11";

    public static final String defaultMacAddress = "1C:CA:E3:20:00:05";
    public static final String defaultSerialNumber = "90005";

    /**
     * Codes in separate groups reuse numbers: VISION, CONNECTED and NOT_SUPPORTED are all 3. A
     * value therefore has meaning only within its own group.
     */
    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;

    public static final int VISION = 3;

    public static final int PRODUCTION = 1;
    public static final int QA = 2;

    public static final int SCANNING = 1;
    public static final int CONNECTING = 2;
    public static final int CONNECTED = 3;
    public static final int COMPLETED = 4;

    public static final int NOT_SUPPORTED = 3;

    public static final int RETRY_COUNT = 2;

    public static final long DFU_CONNECTION_TIME_60 = 60000;

    public static final long DFU_SCAN_TIME = 60000;
    public static final long DFU_DEVICE_TIMEOUT = 30;
    public static final int DFU_CONNECTION_RETRY = 3;

    /**
     * Builds the path by string concatenation as the app-specific external files directory plus
     * FaultyDeviceCCH. The directory is not created here, so callers that write into it must make
     * sure it exists.
     */
    public static File getBaseFolder(Context context) {
        return new File(context.getExternalFilesDir(null) + File.separator + BASE_FOLDER_NAME);
    }

    /**
     * Returns true when no action is needed: the OS predates Doze (below API 23), or the package
     * is already exempt from battery optimizations. Otherwise it opens the system prompt for this
     * package and returns false at once, without waiting for the user's answer, so callers must
     * check again later. Any exception is logged and also yields false.
     */
    public static boolean isDozeWhiteListing(Activity activity) {
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                //doze mode not supported in your device/OS so... no need to white listing...
                return true;
            }

            Intent intent = new Intent();
            String packageName = activity.getPackageName();
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                //white listed!!
                return true;
            }

            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MyBugfender.Log.e(TAG, e);
        }
        //not white listed yet (request shown or failed)
        return false;
    }

    /**
     * Shows a one-button message dialog. The checks and the posting run on the calling thread,
     * while runOnUiThread builds the dialog on the UI thread, so synchronized serializes only the
     * posting. With finishActivity true, Back cannot dismiss the dialog and its button finishes
     * the activity. Otherwise Back cancels it and the button only dismisses it.
     */
    public static synchronized void showAlertDialog(final Activity activity, final String message, final String btnText, final boolean finishActivity) {
        try {
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> {
                // The check is repeated because the activity may begin finishing after the task
                // was posted and before it runs.
                if (activity.isFinishing()) {
                    return;
                }

                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                adb.setMessage("" + message);
                if (finishActivity) {
                    adb.setCancelable(false);
                } else {
                    adb.setCancelable(true);
                }
                String okText = Language.getInstance().get("OK", "Ok");
                // A null btnText falls back to the Language entry for OK, with Ok as the supplied
                // default.
                adb.setPositiveButton(btnText == null ? okText : btnText, (dialog, which) -> {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (finishActivity) {
                            if (!activity.isFinishing()) {
                                activity.finish();
                            }
                        }
                    } catch (Exception e) {
                        MyBugfender.Log.e(TAG, e);
                    }
                });

                AlertDialog alert = adb.create();
                // Outside touches never cancel in either mode; only Back-button cancelation
                // depends on finishActivity. A dialog that finishes the activity can therefore be
                // left only through its button.
                if (finishActivity) {
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(false);
                } else {
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(true);
                }
                alert.show();
            });
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Two-button variant driven by a MyClickCallback, which may be null. The title is set only
     * when it is non-empty, and the negative button exists only when isCancelButtonEnable is true.
     * Each button dismisses the dialog before notifying the callback. isCancelable controls
     * Back-button cancelation, and outside touches never cancel. A cancel by Back calls neither
     * callback method.
     */
    public static synchronized void showAlertDialog(final Activity activity, String title, final String message, final String btnOKText, String btnCancelText, boolean isCancelButtonEnable, final boolean isCancelable, final MyClickCallback myClickCallback) {
        try {
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(() -> {
                if (activity.isFinishing()) {
                    return;
                }

                AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                if (!TextUtils.isEmpty(title)) {
                    adb.setTitle("" + title);
                }
                adb.setMessage("" + message);
                adb.setCancelable(isCancelable);

                Language language = Language.getInstance();
                String okText = language.get("OK", "Ok");
                adb.setPositiveButton(btnOKText == null ? okText : btnOKText, (dialog, which) -> {
                    try {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (myClickCallback != null)
                            myClickCallback.onPositiveClick();
                    } catch (Exception e) {
                        MyBugfender.Log.e(TAG, e);
                    }
                });

                if (isCancelButtonEnable) {
                    String cancelText = language.get("CANCEL", "Cancel");
                    adb.setNegativeButton(btnCancelText == null ? cancelText : btnCancelText, (dialog, which) -> {
                        try {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            if (myClickCallback != null)
                                myClickCallback.onNegativeClick();
                        } catch (Exception e) {
                            MyBugfender.Log.e(TAG, e);
                        }
                    });
                }
                AlertDialog alert = adb.create();
                if (isCancelable) {
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(true);
                } else {
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(false);
                }
                alert.show();
            });
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    public static String getDFUFileURL(String baseURL, String fileID, String dfuFilePath) {
        return baseURL + File.separator + fileID + File.separator + dfuFilePath;
    }

    public static String getDFUFileName(Context context, String dfuName) {
        return getBaseFolder(context) + File.separator + dfuName;
    }

    /**
     * Marks the user as logged out and blanks the stored token before navigating. NEW_TASK
     * together with CLEAR_TASK drops the whole back stack, so Back cannot return to the earlier
     * screens. The upload service is stopped before LoginActivity is launched.
     */
    public static void doLogout(Activity activity) {
        SPreferences.setIsLogout(activity, true);
        SPreferences.setBdToken(activity, "");
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.stopService(new Intent(activity, UploadDataService.class));
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Starts HomeActivity as the root of a new task, clearing the back stack, and finishes the
     * caller.
     */
    public static void startHomeActivity(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Does the same as doLogout, and also sets the session-expired flag; that flag is the only
     * difference between the two.
     */
    public static void startLoginActivity(Activity activity) {
        SPreferences.setIsLogout(activity, true);
        SPreferences.setIsSessionExpired(activity, true);
        SPreferences.setBdToken(activity, "");
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.stopService(new Intent(activity, UploadDataService.class));
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Turns Bluetooth off only when the stored disable-on-failure preference is set. Otherwise it
     * returns false without touching the adapter.
     */
    public static boolean disableBLE(Context context) {
        if (SPreferences.getBLEDisableInCaseFail(context)) {
            return forceDisableBLE(context);
        }
        return false;
    }

    /**
     * Returns false when no adapter is available. Otherwise it returns what
     * BluetoothAdapter.disable reports, which says whether the turn-off was started, not whether
     * it has finished.
     */
    public static boolean forceDisableBLE(Context context) {
        BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context, true);
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.disable();
        } else {
            return false;
        }
    }

    /**
     * Starts UploadDataService only if it is not already running. From Android O on, the start
     * goes through startForegroundService, and the service must then call startForeground promptly
     * or the system raises an error.
     */
    public static void startVHService(Context context) {
        if (!Utils.isServiceRunning(context, UploadDataService.class.getName())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, UploadDataService.class));
            } else {
                context.startService(new Intent(context, UploadDataService.class));
            }
        }
    }

    /**
     * Unlike showAlertDialog, this builds and shows the dialog on the calling thread with no
     * activity or finishing checks, so it must be called on the UI thread. A supplied listener
     * runs in place of the default dismiss call in the positive-button handler.
     */
    public static void displayAlertDialog(Context context, boolean cancelable, String title, String msg, String positiveButtonTxt, DialogInterface.OnClickListener onPositiveButtonClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveButtonTxt, (dialog, which) -> {
            if (onPositiveButtonClickListener != null) {
                onPositiveButtonClickListener.onClick(dialog, which);
            } else {
                dialog.dismiss();
            }
        });
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static String getBaseUrl(boolean isReleased) {
        if (isReleased) {
            return "https://qa-server.example/";
        } else {
            return "https://qa-server.example/";
        }
    }

    /**
     * Counts occurrences of one character with a linear scan; countChar("a:b:c", ':') returns 2.
     */
    public static int countChar(String s, char target) {
        int count = 0;
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) == target) count++;
        return count;
    }

    /**
     * Maps an HTTP status to a localized message, each lookup key with an English default, and can
     * also show it in a one-button dialog that leaves the activity open. Unlisted codes get the
     * generic connectivity text prefixed with the code, so 503 gives "StatusCode : 503 " followed
     * by that text. The message is returned whether or not the dialog is shown.
     */
    public static String getStatusCode(Activity activity, int statusCode, Language language, boolean showAlertDialog) {
        String msg;

        if (statusCode == 400) {
            msg = language.get("Error400", "Data not found/Invalid data");
        } else if (statusCode == 404) {
            msg = language.get("Error404", "Invalid Device");
        } else if (statusCode == 409) {
            msg = language.get("Error409", "Device detail not matched");
        } else if (statusCode == 417) {
            msg = language.get("Error417", "Device Fail in Stage 1 or 2");
        } else if (statusCode == 500) {
            msg = language.get("Error500", "Error occur while Save result");
        } else {
            msg = "StatusCode : " + statusCode + " " + language.get("ServerConnectivityIssue", "Cannot connect to server, please try again");
        }

        if (showAlertDialog) {
            showAlertDialog(activity, msg, null, false);
        }

        return msg;
    }
}
