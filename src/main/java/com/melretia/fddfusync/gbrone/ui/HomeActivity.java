/*
 * Links the home screen to UploadDataService and mirrors the scanning and firmware-update progress
 * that the service reports. A main-thread Runnable polls UploadDataService.getInstance() until a
 * service exists, registers this screen as its callback, and sends ACTION_START_SCAN as a local
 * broadcast if a scan was requested meanwhile. The device-type dialog saves both check boxes to
 * SPreferences and sets that pending request. Service callbacks update the main binding and its
 * included dfu panel on the UI thread, while a CountDownTimer shows the remaining scan window.
 * onDestroy cancels the retry and the timer, then detaches the callback.
 */
package com.melretia.fddfusync.gbrone.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.callback.VHCallback;
import com.melretia.fddfusync.gbrone.databinding.ActivityHomeDfuBinding;
import com.melretia.fddfusync.gbrone.databinding.DialogDeviceSelectionBinding;
import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.melretia.fddfusync.gbrone.utils.Common;
import com.melretia.fddfusync.gbrone.utils.MyClickCallback;
import com.melretia.fddfusync.gbrone.service.ScanningProcessUtils;
import com.zendeto.androidlelibrary.ble.SmartDevice;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.localization.Language;

import java.util.Locale;

/**
 * Home screen after login: shows the user, the server and the device counters, lets the user
 * choose the device types to service and starts scanning, and shows what the scanning and DFU
 * process reports through {@link VHCallback}.
 */
public class HomeActivity extends BaseActivity implements VHCallback {

    private static final String TAG = "HomeActivity";
    /** How often to look again for the upload service while it is not created yet. */
    private static final long SERVICE_RETRY_MS = 500;
    /**
     * These menu item ids are matched in onOptionsItemSelected; any other id goes to the
     * superclass.
     */
    private static final int MENU_SCAN = 1;
    private static final int MENU_LOGOUT = 2;

    private ActivityHomeDfuBinding binding;
    private Language language;
    /**
     * This main-looper handler is created in init and runs the service retry, so setListener and
     * startScanning need init to have run first.
     */
    private Handler mHandler;
    /**
     * Holds the running countdown, or null when there is none; startScanTimer and stopScanTimer
     * keep at most one alive.
     */
    private CountDownTimer scanTimer = null;
    /**
     * Set by startScanning and cleared just before the broadcast, so each request sends one
     * broadcast, even if the service appears only later.
     */
    private boolean scanRequested = false;

    /**
     * Registers this screen with the upload service once the service exists, then sends a
     * pending scan request.
     */
    private final Runnable connectToService = new Runnable() {
        @Override
        public void run() {
            UploadDataService service = UploadDataService.getInstance();
            if (service == null) {
                // The Runnable reschedules itself every SERVICE_RETRY_MS until a pass finds the
                // service.
                mHandler.postDelayed(this, SERVICE_RETRY_MS);
                return;
            }
            // This runs on every pass that finds the service, so calling run again re-registers
            // this screen.
            service.setVHCallback(HomeActivity.this);
            if (scanRequested) {
                scanRequested = false;
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent(ScanningProcessUtils.ACTION_START_SCAN));
            }
        }
    };

    @Override
    public boolean init() {
        setLogoInActionBar();
        language = Language.getInstance();
        mHandler = new Handler(Looper.getMainLooper());
        // Data binding sets the content view, so binding.dfu and the other views exist before
        // process fills them.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_home_dfu);
        return true;
    }

    @Override
    public void setListener() {
        // The first attempt runs at once; if no service exists yet, the retry loop continues until
        // one does or onDestroy removes it.
        connectToService.run();
    }

    @Override
    public void process() {
        // The header comes from stored preferences; the device-type dialog then opens, so every
        // creation of this screen asks for a selection before scanning.
        binding.tvUserName.setText(SPreferences.getUserName(this));
        binding.tvServerName.setText(SPreferences.getServerName(this));
        showCounters();
        showDeviceSelection();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SCAN, Menu.NONE, language.get("StartScan", "Start Scan"));
        menu.add(Menu.NONE, MENU_LOGOUT, Menu.NONE, language.get("Logout", "Logout"));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SCAN) {
            // The scan item reopens the selection dialog rather than scanning directly, so the
            // stored device types can change first.
            showDeviceSelection();
            return true;
        } else if (item.getItemId() == MENU_LOGOUT) {
            Common.doLogout(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so pressing back only shows this toast.
        Toast.makeText(this, language.get("BackKeyDisabled", "Sorry, Back Key Is Disabled."), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // The pending retry is removed first; otherwise it could run after destruction and
        // register this screen with the service again.
        mHandler.removeCallbacks(connectToService);
        stopScanTimer();
        UploadDataService service = UploadDataService.getInstance();
        if (service != null) {
            service.setVHCallback(null);
        }
        super.onDestroy();
    }

    /**
     * Asks which device types to service, keeps the answer for the scanner, and starts scanning.
     */
    private void showDeviceSelection() {
        // Each call builds a new binding and dialog, and the boxes start from the stored choice.
        DialogDeviceSelectionBinding dialogBinding = DialogDeviceSelectionBinding.inflate(getLayoutInflater());
        dialogBinding.cbGBR1.setChecked(SPreferences.isFaultyGBR1(this));
        dialogBinding.cbFFMB.setChecked(SPreferences.isFaultyFFMB(this));
        // The dialog is not cancelable and has only OK, so it closes only through OK, which saves
        // both boxes and starts scanning.
        new AlertDialog.Builder(this)
                .setTitle(language.get("SelectDeviceType", "Select device type"))
                .setView(dialogBinding.getRoot())
                .setCancelable(false)
                .setPositiveButton(language.get("OK", "OK"), (dialog, which) -> {
                    SPreferences.setFaultyGBR1(this, dialogBinding.cbGBR1.isChecked());
                    SPreferences.setFaultyFFMB(this, dialogBinding.cbFFMB.isChecked());
                    startScanning();
                })
                .show();
    }

    private void startScanning() {
        // Any queued retry is removed before running now, so only one retry loop exists; if the
        // service is absent, that loop sends the scan once it appears.
        scanRequested = true;
        mHandler.removeCallbacks(connectToService);
        connectToService.run();
    }

    private void showCounters() {
        // Locale.ENGLISH keeps the digits Western. The format text must hold one %d, e.g. 7 gives
        // "Session Counter: 7".
        binding.txtSessionCounter.setText(String.format(Locale.ENGLISH, language.get("SessionCounter", "Session Counter: %d"),
                SPreferences.getSessionDeviceCounter(this)));
        binding.txtDeviceCounter.setText(String.format(Locale.ENGLISH, language.get("DeviceCounter", "Device Counter: %d"),
                SPreferences.getDeviceCounter(this)));
    }

    /**
     * Counts the scan window of {@link Common#SCANNING_TIME} down on screen.
     */
    private void startScanTimer() {
        // Any earlier countdown is cancelled, so two timers never write the label.
        stopScanTimer();
        scanTimer = new CountDownTimer(Common.SCANNING_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 125000 ms left gives 125 s, shown as 02:05.
                long seconds = millisUntilFinished / 1000;
                binding.txtScanningTimeOut.setText(String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                binding.txtScanningTimeOut.setText("");
            }
        }.start();
    }

    private void stopScanTimer() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    @Override
    public void onInternetConnectivityChanged() {
        // The positive button requests a scan again through startScanning.
        Common.showAlertDialog(this, language.get("NetworkError", "Network Error"),
                language.get("NetworkErrorMsg", "Please connect to working internet to continue the app."),
                null, null, false, false, new MyClickCallback() {
                    @Override
                    public void onPositiveClick() {
                        startScanning();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    @Override
    public void onBluetoothScanError(String message, boolean status) {
        // status false is the internal BLE error whose message asks to log in again.
        Common.showAlertDialog(this, language.get("BluetoothError", "Bluetooth Error"),
                message + language.get("BluetoothErrorMsg", ". Please Restart the app."),
                null, null, false, false, new MyClickCallback() {
                    @Override
                    public void onPositiveClick() {
                        // Bluetooth is disabled before either exit: status true closes this
                        // screen, status false logs out.
                        Common.disableBLE(HomeActivity.this);
                        if (status) {
                            finish();
                        } else {
                            Common.doLogout(HomeActivity.this);
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    @Override
    public void deviceCounter() {
        // The counters are re-read from preferences on the UI thread, because views may only be
        // changed there.
        runOnUiThread(this::showCounters);
    }

    @Override
    public void showDeviceDetail(SmartDevice smartDevice) {
        runOnUiThread(() -> {
            // The panel is shown and any text and progress left from the previous device are
            // cleared. %S upper-cases its argument, so "aa:bb:cc:dd:ee:ff" prints as
            // "AA:BB:CC:DD:EE:FF".
            binding.dfu.getRoot().setVisibility(View.VISIBLE);
            binding.dfu.tvDfuDevice.setText(String.format(language.get("DFUProcessStartDevice", "DFU Process for Serial : %S  MacAddress : %S"),
                    smartDevice.getSerialNumber(), smartDevice.getAddress()));
            binding.dfu.tvDfuFirmware.setText("");
            binding.dfu.tvDfuStatus.setText("");
            binding.dfu.tvDfuResult.setText("");
            binding.dfu.pbDfu.setProgress(0);
        });
    }

    @Override
    public void onSessionExpired() {
        Common.showAlertDialog(this, language.get("SessionExpiredTitle", "Session Expired"),
                language.get("SessionExpiredMessage", "Your session has been expired. Please restart the app."),
                null, null, false, false, new MyClickCallback() {
                    @Override
                    public void onPositiveClick() {
                        Common.startLoginActivity(HomeActivity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    @Override
    public void onDeviceFound(SmartDevice smartDevice, int connectionStatus) {
        // The connection status: 1 scanning, 2 connecting, 3 connected, 4 done.
        runOnUiThread(() -> {
            binding.setSmartDevice(smartDevice);
            binding.setConnectionStatus(connectionStatus);
            binding.processGroup.setVisibility(smartDevice != null ? View.VISIBLE : View.GONE);
            // A scanning report with no device restarts the countdown, while a completed report
            // stops it and replaces the time with the completion text.
            if (connectionStatus == Common.SCANNING && smartDevice == null) {
                startScanTimer();
            } else if (connectionStatus == Common.COMPLETED) {
                stopScanTimer();
                binding.txtScanningTimeOut.setText(language.get("ProcessComplete", "Process Complete"));
            }
        });
    }

    @Override
    public void onFirmwareUpdate(SmartDevice smartDevice, String firmwareVersion) {
        runOnUiThread(() -> binding.dfu.tvDfuFirmware.setText(String.format("%s : %s", language.get("Version", "Version"), firmwareVersion)));
    }

    @Override
    public void onStatusUpdate(SmartDevice smartDevice, String message) {
        // The message goes into a binding variable, and its view changes when data binding next
        // executes its bindings.
        binding.setMessage(message);
    }

    @Override
    public void onProgressUpdate(SmartDevice smartDevice, int progress) {
        binding.setProgress(progress);
    }

    @Override
    public void onDFUStatusUpdate(SmartDevice smartDevice, String message) {
        runOnUiThread(() -> binding.dfu.tvDfuStatus.setText(message));
    }

    @Override
    public void onDFUProgress(SmartDevice smartDevice, int progress) {
        runOnUiThread(() -> {
            binding.dfu.pbDfu.setProgress(progress);
            // %d%% prints the number and a literal percent sign, e.g. 42 gives "Updating Firmware
            // 42%".
            binding.dfu.tvDfuStatus.setText(String.format(Locale.ENGLISH, language.get("UpdatingFirmware", "Updating Firmware %d%%"), progress));
        });
    }

    @Override
    public void onDFUUpdates(SmartDevice smartDevice, String message, boolean finalUpdate, boolean sendFailLogsToDF101) {
        MyBugfender.Log.d(TAG, "onDFUUpdates " + finalUpdate + " " + message);
        runOnUiThread(() -> {
            String result;
            // finalUpdate is checked first, so success wins even when sendFailLogsToDF101 is set.
            // For example, false and true give "Firmware file missing", while false and false give
            // the generic failure text.
            if (finalUpdate) {
                result = language.get("DFUSuccessful", "DFU Successful.");
            } else if (sendFailLogsToDF101) {
                result = language.get("FirmwareFileMissing", "Firmware file missing");
            } else {
                result = language.get("FailedUpdateFirmware", "Failed to update the firmware.");
            }
            // The panel is made visible again in case showDeviceDetail did not run for this
            // device. The result text is green only on success.
            binding.dfu.getRoot().setVisibility(View.VISIBLE);
            binding.dfu.tvDfuStatus.setText(message);
            binding.dfu.tvDfuResult.setText(result);
            binding.dfu.tvDfuResult.setTextColor(finalUpdate ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0xC6, 0x28, 0x28));
        });
    }
}
