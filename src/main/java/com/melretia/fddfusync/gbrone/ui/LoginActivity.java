/*
 * Runs the login screen and everything that happens before the home screen opens. init first asks
 * checkLoginCall whether a stored session can skip the form: if it can, moveToNextPage starts the
 * version check and no layout is inflated; otherwise init builds the form, setListener wires it
 * and process fills it. The login button starts AsyncLogin, which on a worker thread posts the
 * credentials and then fetches configuration and firmware files. Its result handler on the UI
 * thread stores the token, credentials and server, then also calls moveToNextPage. That version
 * check either downloads an APK and offers to install it, or opens HomeActivity.
 * restartActivityProcess repeats init, setListener and process to rebuild the form after any
 * failure, and Prefix_Index, progressDialog and the two disposables are shared state across these
 * paths.
 */
package com.melretia.fddfusync.gbrone.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bugfender.sdk.MyBugfender;
import com.melretia.fddfusync.gbrone.R;
import com.melretia.fddfusync.gbrone.databinding.ActivityLoginBinding;
import com.melretia.fddfusync.gbrone.model.ConfigurationModel;
import com.melretia.fddfusync.gbrone.model.LoginModel;
import com.melretia.fddfusync.gbrone.model.UpgradeFilesModel;
import com.melretia.fddfusync.gbrone.networkUtils.DownloadApiCallbackImpl;
import com.melretia.fddfusync.gbrone.networkUtils.ProgressStatus;
import com.melretia.fddfusync.gbrone.networkUtils.VHApiCallbackImpl;
import com.melretia.fddfusync.gbrone.service.UploadDataService;
import com.melretia.fddfusync.gbrone.utils.AppInfoUtils;
import com.melretia.fddfusync.gbrone.utils.Common;
import com.melretia.fddfusync.gbrone.service.ScanningProcessUtils;
import com.melretia.fddfusync.gbrone.service.VHProcessUtils;
import com.google.gson.Gson;
import com.insigmainc.location.GetLocationUtils;
import com.insigmainc.permissionutil.CPCallback;
import com.insigmainc.permissionutil.CheckPermission;
import com.insigmainc.permissionutil.model.PermissionModel;
import com.zendeto.androidlelibrary.config.Config;
import com.zendeto.androidlelibrary.config.HarborCredentials;
import com.zendeto.androidlelibrary.config.SPreferences;
import com.zendeto.androidlelibrary.config.ServerConfig;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.localization.Language;
import com.zendeto.androidlelibrary.model.HttpModel;
import com.zendeto.androidlelibrary.model.ServerInfoModel;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Acts as View.OnClickListener for the server and language rows. It also serves as the CPCallback
 * that CheckPermission uses for getPermissionModelList, isGranted and onStopApp, and as the
 * ProgressStatus whose onProgress updates the download dialog.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, CPCallback,
        ProgressStatus {

    private static final String TAG = LoginActivity.class.getName();
    /**
     * Set to this activity in init; used by the preference calls, the toast and the server chooser
     * dialog.
     */
    private Context context;
    /**
     * Read from SPreferences in init. process prefills the form with them, and startHomeActivity
     * builds HarborCredentials from the values read during the last init.
     */
    private String savedUserName = "", savedPassword = "";
    /**
     * Created only in isGranted once every permission is granted, so onResume, onActivityResult,
     * onRequestPermissionsResult and onDestroy all check it for null first.
     */
    private GetLocationUtils getLocationUtils = null;
    private Language language = null;
    /**
     * Created in init only after the layout is inflated, so it stays null when checkLoginCall
     * forwards the user and init returns early.
     */
    private CheckPermission checkPermission = null;
    /**
     * Bound to the main looper so the delayed broadcast posted in isGranted runs on the UI thread.
     */
    private Handler mHandler = null;
    private ActivityLoginBinding binding;
    /**
     * Shared by showProgress and dismissProgress, which touch it only inside runOnUiThread. After
     * a dismiss the object is kept, and the next showProgress replaces it with a new dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Each disposable is captured in onSubscribe so that the matching helper can dispose the
     * subscription once a result or error arrives.
     */
    private Disposable checkVersionDisposable = null;
    private Disposable downloadAppDisposable = null;
    /**
     * Server id passed to Config.getBaseURL, with 0 meaning none chosen. It is assigned only
     * through setServerDetails from getServerInfo, which picks the offline entry whose id is 2.
     * The login button refuses to proceed while it is 0 or less, and createVersionCheckRequest
     * falls back to the stored prefix when it is 0.
     */
    private int Prefix_Index = 0;
    /**
     * List position preselected in the server chooser. -1 means not yet resolved; changeServer
     * then looks it up from the stored stage the first time the dialog opens.
     */
    private int checkedItem = -1;

    /**
     * Returns false when checkLoginCall has already sent the user on to the version check, telling
     * the caller to skip setListener and process. Otherwise it inflates the form and returns true.
     * restartActivityProcess calls it again on the same instance, so each step here must tolerate
     * being repeated.
     */
    @Override
    public boolean init() {
        setLogoInActionBar();
        language = Language.getInstance();
        context = LoginActivity.this;
        // Read before checkLoginCall so the fields are set even when init returns early and
        // startHomeActivity later builds HarborCredentials from them.
        savedUserName = SPreferences.getUserName(LoginActivity.this);
        savedPassword = SPreferences.getPassword(LoginActivity.this);
        mHandler = new Handler(Looper.getMainLooper());

        // A stored, still-valid session goes straight to moveToNextPage; binding stays null in
        // that case because setContentView below is never reached.
        if (!checkLoginCall()) {
            return false;
        }

        // The first-install flag is raised here and cleared to false after a successful login in
        // onPostExecute. Its value is sent as IsInstallFirstTime in the login request.
        if (!SPreferences.isInstalledFirstTime(getApplicationContext())) {
            SPreferences.setInstallFirstTime(getApplicationContext(), true);
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_login);
        // Read again because checkLoginCall blanks the stored user name and password when no
        // server name is stored, and the form must not prefill the stale values.
        savedUserName = SPreferences.getUserName(LoginActivity.this);
        savedPassword = SPreferences.getPassword(LoginActivity.this);
        // This activity is passed as the callback; process later calls IsPermissionsGranted, which
        // ends in isGranted or onStopApp.
        checkPermission = new CheckPermission(LoginActivity.this, null, this);
        // Resets the per-session device counter to 0 on every init, including each rebuild through
        // restartActivityProcess.
        SPreferences.setSessionDeviceCounter(getApplicationContext(), 0);

        //show mac address in UI
        String mac = Utils.getWIFIMacAddress(getApplicationContext());
        binding.hubMacAddress.setVisibility(View.VISIBLE);
        // The label uses the localized "HubMAC" text with an English fallback. The same MAC is
        // sent in the login request and checked against the server's WiFiMACs list.
        binding.hubMacAddress.setText(String.format("%s : %s", language.get("HubMAC", "Hub MAC"), mac));
        return true;
    }

    /*
     * Register all listeners
     */
    @Override
    public void setListener() {
        // Long-pressing toggles the local-log preference. The toast reads the value back after
        // writing it, and returning false leaves the long click unconsumed.
        binding.enableLogs.setOnLongClickListener(view -> {
            boolean isLogEnable = SPreferences.isLocalLogsEnable(context);
            SPreferences.setLocalLogEnable(context, !isLogEnable);
            Toast.makeText(context, SPreferences.isLocalLogsEnable(context) ? "Log Enabled" : "Log Disabled", Toast.LENGTH_SHORT).show();
            return false;
        });
        binding.txtServerSelect.setOnClickListener(this);
        binding.llayChangeLanguage.setOnClickListener(this);
        // Returning true consumes the long press so no click is also delivered; the dialog shows
        // the raw release_history text.
        binding.linkToVersion.setOnLongClickListener(v -> {
            showVersionHistory(R.raw.release_history);
            return true;
        });

        // The checks run in order: doze whitelisting, server chosen, both fields filled, network
        // available. The first one that fails stops the click before any request is made.
        binding.loginBtn.setOnClickListener(view -> {
            try {
                // When Common.isDozeWhiteListing reports false, the click does nothing more;
                // process also calls it once at start-up for its side effect.
                if (!Common.isDozeWhiteListing(LoginActivity.this))
                    return;

                // Both values are trimmed. requireNonNull throws if a field returns null text; the
                // catch below only prints the trace, so nothing is sent in that case.
                String name = Objects.requireNonNull(binding.edtUserName.getText()).toString().trim();
                String password = Objects.requireNonNull(binding.edtPassword.getText()).toString().trim();

                // Only getServerInfo in process sets Prefix_Index; choosing an entry in the server
                // dialog changes the stored stage, not this value.
                if (Prefix_Index <= 0) {
                    Common.showAlertDialog(LoginActivity.this, language.get("SelectServer", "Please select server first"), null, false);
                    return;
                }


                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                    Common.showAlertDialog(LoginActivity.this, language.get("CorrectUserNamePassword", "Username and password does not exist"), null, false);
                    return;
                }

                if (!Utils.isNetworkAvailable(getApplicationContext())) {
                    Common.showAlertDialog(LoginActivity.this, language.get("CheckInternet", "Please check your internet connection and try again"), null, false);
                    return;
                }
                // The current Prefix_Index is copied into the task. THREAD_POOL_EXECUTOR lets the
                // task run in parallel instead of queuing behind other AsyncTasks on the default
                // serial executor.
                new AsyncLogin(name, password, Prefix_Index).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /*
     * Display all things - like text, load data from cache, etc
     */
    @Override
    public void process() {
        // This placeholder stays only when getServerInfoStage0 finds no list entry matching the
        // stored stage.
        binding.txtServerSelect.setText(language.get("SelectServerLabel", "Select Server!"));
        // Sets Prefix_Index from the offline list before the user can press login; the next call
        // only sets the server label.
        getServerInfo();
        getServerInfoStage0();
        binding.txtChangeLanguage.setText(String.format("%s", language.getCurrentLanguageName()));
        try {
            // Shows a plain "v x" label; updateText below overwrites it with the localized
            // "Version : x" form.
            binding.linkToVersion.setText(String.format("v %s", getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            MyBugfender.Log.e(TAG, "Version name not found", e);
        }

        // The fields are prefilled only with non-empty stored values, so a blank preference leaves
        // the field showing its hint.
        if (savedUserName != null && savedUserName.length() > 0) {
            binding.edtUserName.setText(savedUserName);
        }

        if (savedPassword != null && savedPassword.length() > 0) {
            binding.edtPassword.setText(savedPassword);
        }

        // Status bar colouring uses APIs that exist only from Lollipop on, hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }
        // The result is ignored here; the call is made only for what it does to the device, and
        // the login button checks it again.
        Common.isDozeWhiteListing(LoginActivity.this);
        updateText();
        // Starts the permission flow; CheckPermission answers through isGranted when everything is
        // granted, or onStopApp otherwise.
        checkPermission.IsPermissionsGranted();
    }

    /*
     * Add all run_time permissions information in the map with checkbox visibility
     */
    @Override
    public Map<String, PermissionModel> getPermissionModelList() {
        // Each entry maps a runtime permission to the name given to CheckPermission, and every
        // entry uses View.VISIBLE. As a HashMap it keeps no insertion order.
        Map<String, PermissionModel> map = new HashMap<>();
        map.put(Manifest.permission.CAMERA, new PermissionModel("Camera", View.VISIBLE));
        map.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionModel("Storage", View.VISIBLE));
        map.put(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionModel("", View.VISIBLE));
        map.put(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionModel("Location", View.VISIBLE));
        // ACCESS_BACKGROUND_LOCATION exists only from Android Q, so it is requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            map.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, new PermissionModel("", View.VISIBLE));

        }
        map.put(Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionModel("", View.VISIBLE));

        return map;
    }

    /*
     * All the required permissions are granted, initiate all the required classes
     */
    @Override
    public void isGranted() {
        // Location support starts only after every permission is granted; onCreate must come
        // before the LocationUpdateRequest that onResume issues.
        getLocationUtils = new GetLocationUtils(LoginActivity.this, null, true, false, true);
        getLocationUtils.onCreate();
        // The login button is made visible here, after permissions are granted.
        binding.loginBtn.setVisibility(View.VISIBLE);
        // After one second, VH_START_ACTION is broadcast locally, but only if UploadDataService is
        // already running; if it is not running, nothing is sent.
        mHandler.postDelayed(() -> {
            if (Utils.isServiceRunning(LoginActivity.this, UploadDataService.class.getName())) {
                LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent(VHProcessUtils.VH_START_ACTION));
            }

        }, 1000);
    }

    /*
     * All the required permissions are not granted, app closed
     */
    @Override
    public void onStopApp() {
        // Closes the screen when the required permissions are not all granted.
        finish();
    }

    /**
     * Walks the offline server list, skipping null entries, and hands the first entry with id 2 to
     * setServerDetails. If the list is null or has no such entry, Prefix_Index keeps its previous
     * value, which is 0 before any match.
     */
    private void getServerInfo() {
        List<ServerInfoModel> serverInfoModelList = ServerConfig.getOfflineList(context);
        if (serverInfoModelList != null) {
            for (ServerInfoModel serverModel : serverInfoModelList) {

                if (serverModel != null) {
                    if (serverModel.getId() == 2) {
                        setServerDetails(serverModel);
                        break;
                    }

                }
            }
        }
    }

    /**
     * Shows the name of the stage entry whose id equals the stored stage. equals is used because
     * the stored stage comes back as an Integer.
     */
    private void getServerInfoStage0() {
        Integer serverId = SPreferences.getServerStage0(context);
        List<ServerInfoModel> serverInfoModelList = ServerConfig.getOfflineListStage0(context);
        if (serverInfoModelList != null) {
            for (ServerInfoModel serverModel : serverInfoModelList) {

                if (serverModel != null) {
                    if (serverModel.getId().equals(serverId)) {
                        binding.txtServerSelect.setText(serverModel.getName());
                        break;

                    }

                }
            }
        }
    }

    /**
     * Reapplies every localized string on the form; process and changeLanguage call it, so a
     * language change shows up without rebuilding the screen.
     */
    private void updateText() {
        binding.edtUserName.setHint(language.get("UserNameHint", "Username"));
        binding.edtPassword.setHint(language.get("PasswordHint", "Password"));
        binding.loginBtn.setText(language.get("Login", "Login"));
        try {
            binding.linkToVersion.setText(String.format("%s : %s", language.get("Version", "Version"), getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            MyBugfender.Log.e(TAG, "Version name not found", e);
        }
    }

    /**
     * Resumes location updates only once isGranted has created the helper.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getLocationUtils != null) {
            getLocationUtils.LocationUpdateRequest();
        }
    }

    /**
     * Forwards the result to both helpers so each can react to its own request codes; either
     * helper may still be null at this point.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode, 2);
        if (getLocationUtils != null) {
            getLocationUtils.onActivityResult(requestCode, resultCode, data);
        }
        if (checkPermission != null) {
            checkPermission.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Same forwarding as onActivityResult, for runtime permission answers.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getLocationUtils != null) {
            getLocationUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (checkPermission != null) {
            checkPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the raw text resource into a string and shows it in a cancelable dialog. If reading
     * throws IOException, data stays null and the dialog appears without a message.
     */
    private void showVersionHistory(int resourceID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        String data = null;
        try {
            InputStream inputStream = getResources().openRawResource(resourceID);
            data = Utils.readStringFromStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
        }

        builder.setMessage(data)
                .setCancelable(true)
                .setPositiveButton(language.get("OK", "OK"), (dialog, id) -> {
                    // The OK handler dismisses the dialog and logs any exception from the dismiss
                    // instead of letting it propagate.
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            MyBugfender.Log.e(TAG, e);
                        }
                    }
                }).show();
    }


    /**
     * Decides whether a stored session can skip the form. With no stored server name it marks the
     * user logged out and session expired, wipes the stored credentials and returns true. With
     * credentials stored, the user not logged out and the activity not finishing, it returns false
     * after calling moveToNextPage. The exception is when an unauthorized login is required: it
     * then broadcasts stop actions and returns true. Every other case also returns true.
     */
    private boolean checkLoginCall() {
        if (TextUtils.isEmpty(SPreferences.getServerName(LoginActivity.this))) {
            SPreferences.setIsLogout(LoginActivity.this, true);
            SPreferences.setIsSessionExpired(LoginActivity.this, true);
            SPreferences.setUserName(LoginActivity.this, "");
            SPreferences.setPassword(LoginActivity.this, "");
            return true;
        } else if (!TextUtils.isEmpty(SPreferences.getUserName(LoginActivity.this)) && !TextUtils.isEmpty(SPreferences.getPassword(LoginActivity.this)) && !SPreferences.getIsLogout(LoginActivity.this) && !isFinishing()) {
            if (SPreferences.getIsUnauthorizedLoginRequired(LoginActivity.this)) {

                try {
                    // Stops scanning, deep-sleep upload and command-status upload before showing
                    // the form; any failure is logged and the form still appears.
                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent(ScanningProcessUtils.ACTION_STOP_SCAN));
                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent(UploadDataService.ACTION_DEEP_SLEEP_UPLOAD_STOP));
                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent(UploadDataService.ACTION_COMMAND_STATUS_UPLOAD_STOP));
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            } else {
                moveToNextPage();
                return false;
            }
        }
        return true;
    }

    /*
     * Most important method, that moves Activity to HomePage Activity
     */
    public synchronized void moveToNextPage() {
        // Called from init through checkLoginCall and from AsyncLogin.onPostExecute, both on the
        // main thread. It only starts checkVersion, which ends in the home screen, an update
        // download or a rebuilt form.
        checkVersion();
    }

    private void checkVersion() {
        try {
            // Without a network there is no version check: restartActivityProcess marks the user
            // logged out and shows the form.
            if (Utils.isNetworkAvailable(LoginActivity.this)) {
                // subscribeOn still puts the callable on the io scheduler even though it comes
                // after observeOn, and the observer runs on the main thread. If
                // createVersionCheckRequest returns null, RxJava's fromCallable signals a
                // NullPointerException, so onError runs and the form is rebuilt.
                Single.fromCallable(this::createVersionCheckRequest)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new SingleObserver<HttpModel>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                // The reference is stored so the callbacks can dispose it; the
                                // progress dialog opens before the request runs.
                                checkVersionDisposable = d;
                                showProgress(language.get("CheckAppUpdate", "Checking for app update"));
                            }

                            @Override
                            public void onSuccess(HttpModel response) {
                                checkVersionDisposable();
                                dismissProgress();
                                parseVersionCheckResponse(response);
                            }

                            @Override
                            public void onError(Throwable e) {
                                checkVersionDisposable();
                                dismissProgress();
                                restartActivityProcess();
                            }
                        });
            } else {
                restartActivityProcess();
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Reads the version JSON with opt* getters, so missing keys default to false, 0 or an empty
     * string. A successful, non-empty body leads to downloadUpdate when IsUpgradeAvailable is set,
     * or to startHomeActivity otherwise. An empty body, a parse exception or any failed response
     * rebuilds the form. A null response does nothing more.
     */
    private void parseVersionCheckResponse(HttpModel response) {
        if (response != null) {
            try {
                if (response.isSuccess()) {
                    if (!TextUtils.isEmpty(response.getResponse())) {
                        JSONObject jsonObject = new JSONObject(response.getResponse());
                        boolean isReleased = jsonObject.optBoolean("IsReleased");
                        int prodId = jsonObject.optInt("ProdID");
                        String prodFilePath = jsonObject.optString("ProdFilePath");
                        int qaId = jsonObject.optInt("QaID");
                        String qaFilePath = jsonObject.optString("QaFilePath");
                        boolean isUpgradeAvailable = jsonObject.optBoolean("IsUpgradeAvailable");

                        if (isUpgradeAvailable) {
                            downloadUpdate(isReleased, prodId, prodFilePath, qaId, qaFilePath);
                        } else {
                            startHomeActivity();
                        }
                    } else {
                        restartActivityProcess();
                    }
                } else if (response.isUnauthorized()) {
                    //Show message "Token Expired" -> ToUser
                    SPreferences.setIsLogout(getApplicationContext(), true);
                    SPreferences.setBdToken(getApplicationContext(), "");
                    restartActivityProcess();
                    Common.showAlertDialog(LoginActivity.this, language.get("Error401", "401 Error Message Shown to User Token Expired"), null, false);
                } else {
                    //Do Log Out and Again start Activity from Start
                    SPreferences.setIsLogout(getApplicationContext(), true);
                    SPreferences.setBdToken(getApplicationContext(), "");
                    restartActivityProcess();
                    Common.showAlertDialog(LoginActivity.this, language.get("ServerConnectivityIssue", "Cannot connect to server, please try again"), null, false);
                }
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
                restartActivityProcess();
            }

        }
    }

    /**
     * Setting the logout flag first means checkLoginCall's forwarding branch, which requires the
     * flag to be off, cannot run. So provided SPreferences returns the value just stored, init
     * inflates the form again and the listeners and texts are reapplied.
     */
    private void restartActivityProcess() {
        SPreferences.setIsLogout(getApplicationContext(), true);
        if (init()) {
            setListener();
            process();
        }
    }

    private void downloadUpdate(boolean isReleased, int prodId, String prodFilePath, int qaId, String qaFilePath) {
        try {
            // Chooses the production or QA id and path by isReleased. For example, isReleased true
            // with prodId 7 and prodFilePath "app.apk" gives baseUrl + "7" + separator +
            // "app.apk", saved as APK/app.apk under the app's external files folder.
            String baseUrl = Common.getBaseUrl(isReleased);
            String fileURL = isReleased ? baseUrl + prodId + File.separator + prodFilePath : baseUrl + qaId + File.separator + qaFilePath;
            String responseFileName = isReleased ? prodFilePath : qaFilePath;
            String apkFolder = getExternalFilesDir(null) + File.separator + "APK";
            String filePath = apkFolder + File.separator + responseFileName;

            File file = new File(filePath);
            // The file name comes from the server, so its canonical path is checked against the
            // APK folder; a name like "../x.apk" resolves outside it and is rejected with a
            // rebuilt form. An IOException from the check reaches the outer catch and is only
            // logged.
            if (!isInsideFolder(new File(apkFolder), file)) {
                Log.e(TAG, "Invalid update file name: " + responseFileName);
                dismissProgress();
                restartActivityProcess();
                return;
            }
            // Any older file with the same name is deleted so the download writes a fresh copy.
            if (file.exists()) {
                file.delete();
            }


            if (Utils.isNetworkAvailable(LoginActivity.this)) {

                // The download runs on the io scheduler. onSuccess rebuilds the form first and
                // then, on true, offers the Install dialog that calls installApp; on false it
                // shows "File not found". onError only dismisses the progress dialog.
                Single.fromCallable(() -> createDownloadAppRequest(fileURL, baseUrl, filePath))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new SingleObserver<Boolean>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                downloadAppDisposable = d;
                                // A null message gives the "Please Wait..." text; onProgress
                                // replaces it with the downloading text when it is called.
                                showProgress(null);
                            }

                            @Override
                            public void onSuccess(Boolean isSuccess) {
                                downloadAppDisposable();
                                dismissProgress();
                                restartActivityProcess();
                                if (isSuccess) {
                                    Common.displayAlertDialog(LoginActivity.this, false, getString(R.string.application_name),
                                            language.get("NewReadyToInstall", "New version of application is ready to install"),
                                            language.get("Install", "Install"), (dialog, which) -> {
                                                dialog.dismiss();
                                                installApp(filePath);
                                            });
                                } else {
                                    LoginActivity.this.runOnUiThread(() -> {
                                        Common.displayAlertDialog(LoginActivity.this, false, getString(R.string.application_name),
                                                language.get("FileNotFound", "ّFile not found!"),
                                                language.get("OK", "OK"), (dialog, which) -> {
                                                    dialog.dismiss();
                                                });
                                    });
                                }

                            }

                            @Override
                            public void onError(Throwable e) {
                                downloadAppDisposable();
                                dismissProgress();
                            }
                        });
            } else {
                restartActivityProcess();
            }

        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * A separator is appended so that only real children match. With base "/d/APK/", the path
     * "/d/APK2/a.apk" does not start with it, while "/d/APK/a.apk" does. Canonical paths resolve
     * ".." and symbolic links before the comparison.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String basePath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    private void installApp(String filePath) {
        Intent intent = null;
        File file = new File(filePath);
        if (file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                Uri apkURI = FileProvider.getUriForFile(LoginActivity.this, "com.melretia.fddfusync.gbrone.provider", file);
                intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
            finish();
        } else {
            LoginActivity.this.runOnUiThread(() -> {
                Common.displayAlertDialog(LoginActivity.this, false, getString(R.string.application_name),
                        language.get("FileNotFound", "ّFile not found!"),
                        language.get("OK", "OK"), (dialog, which) -> {
                            dialog.dismiss();
                        });
            });
        }
    }

    /**
     * Runs on the io thread from downloadUpdate. Returns downloadFile's result, or false after
     * logging an exception, so failures surface as the "File not found" dialog in onSuccess.
     */
    private boolean createDownloadAppRequest(String fileURL, String baseUrl, String filePath) {
        try {
            DownloadApiCallbackImpl downloadApiCallbackImpl = new DownloadApiCallbackImpl(baseUrl, LoginActivity.this);
            return downloadApiCallbackImpl.downloadFile(fileURL, filePath, LoginActivity.this);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }

        return false;
    }

    /**
     * Safe to call more than once: it skips a null reference or a subscription that is already
     * disposed.
     */
    private void downloadAppDisposable() {
        if (downloadAppDisposable != null && !downloadAppDisposable.isDisposed()) {
            downloadAppDisposable.dispose();
        }
    }

    /**
     * Same guard as downloadAppDisposable, for the version-check subscription.
     */
    private void checkVersionDisposable() {
        if (checkVersionDisposable != null && !checkVersionDisposable.isDisposed()) {
            checkVersionDisposable.dispose();
        }
    }

    /**
     * Builds the version-check parameters and calls the API on the io thread. A version string
     * with two or more dots is sent as "1": "2.3.1" becomes "1", while "2.3" is sent unchanged.
     * Returns null after logging any exception, which makes the Single report an error.
     */
    private HttpModel createVersionCheckRequest() {
        HttpModel vHttpModel = null;
        try {
            String appVersion = AppInfoUtils.getAppVersion(LoginActivity.this);
            int count = Common.countChar(appVersion, '.');
            appVersion = count >= 2 ? "1" : appVersion;
            Map<String, String> attributes = new HashMap<>();
            attributes.put("SToken", SPreferences.getBdToken(LoginActivity.this));
            attributes.put("AppVersion", appVersion); // Current App Version
            attributes.put("AppversionCode", "com.melretia.fddfusync.gbrone"); //Application ID

            // When the screen was skipped and no login ran, Prefix_Index may still be 0, so the
            // stored prefix saved by the last successful login is used instead.
            String baseURL = Config.getBaseURL(LoginActivity.this, (Prefix_Index == 0) ? SPreferences.getPrefix_Index(LoginActivity.this) : Prefix_Index);
            VHApiCallbackImpl vhApiCallback = new VHApiCallbackImpl(baseURL, LoginActivity.this);
            vHttpModel = vhApiCallback.callVersionCheck(baseURL, attributes);

        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }

        return vHttpModel;
    }

    /**
     * Starts the VH service and clears the logout flag so the next init can forward the stored
     * session. It then publishes HarborCredentials globally through Common, and opens HomeActivity
     * on a cleared task so Back cannot return here.
     */
    private void startHomeActivity() {
        Common.startVHService(getApplicationContext());
        MyBugfender.Log.d(TAG, "Method => moveToNextPage", 4);
        SPreferences.setIsLogout(LoginActivity.this, false);
        Common.harborCredentials = new HarborCredentials(savedUserName, savedPassword,
                SPreferences.getPrefix_Index(LoginActivity.this));
        /*close the keyboard before leaving this screen*/
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // binding is null when the version check was started from init before the layout was
        // inflated, so the keyboard is hidden only when the form exists.
        if (binding != null && binding.loginBtn != null) {
            inputManager.hideSoftInputFromWindow(binding.loginBtn.getWindowToken(), 0);
        }
        // Records the current time as the default serial timestamp just before leaving for the
        // home screen.
        SPreferences.setDefaultSerialTimeStamp(LoginActivity.this, System.currentTimeMillis());
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        // Copies this activity's incoming extras so HomeActivity receives whatever launched the
        // login screen.
        intent.putExtras(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Releases the location and permission helpers; either may be null if init returned early or
     * permissions were never granted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getLocationUtils != null) {
            getLocationUtils.onDestroy();
        }
        if (checkPermission != null) {
            checkPermission.onDestroy();
        }
    }

    /**
     * Dispatches by view id; only the language row and the server label register this listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llay_change_language) {
            changeLanguage();
        } else if (view.getId() == R.id.txtServerSelect) {
            changeServer();
        }
    }

    /**
     * Lists the stage servers; on first use checkedItem is resolved from the stored stage. Picking
     * position n stores stage n + 1, but only when it equals Common.PRODUCTION, QA or VISION,
     * while the label always shows the picked name. The choice changes neither Prefix_Index nor
     * the URL used for login.
     */
    private void changeServer() {
        try {
            final List<ServerInfoModel> serverInfoModelList = ServerConfig.getOfflineListStage0(context);
            final String[] serverNameList = ServerConfig.getServerNameList(serverInfoModelList);

            // Resolved only while still -1; later openings preselect the position last picked in
            // this activity instance.
            if (checkedItem == -1) {
                for (int i = 0; i < serverInfoModelList.size(); i++) {
                    if (serverInfoModelList.get(i).getId() == SPreferences.getServerStage0(context)) {
                        checkedItem = i;
                        break;
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Select Server!");
            builder.setSingleChoiceItems(serverNameList, checkedItem, (dialog, which) -> {
                dialog.dismiss();
                // checkedItem keeps the list position, the stored stage is one-based
                checkedItem = which;
                int serverStage = which + 1;
                if (serverStage == Common.PRODUCTION) {
                    SPreferences.setServerStage0(context, Common.PRODUCTION);
                } else if (serverStage == Common.QA) {
                    SPreferences.setServerStage0(context, Common.QA);
                } else if (serverStage == Common.VISION) {
                    SPreferences.setServerStage0(context, Common.VISION);
                }
                binding.txtServerSelect.setText(serverInfoModelList.get(which).getName());
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds the position of the current language, skipping empty names, and leaves -1 for no
     * preselection if none matches. Picking a language stores it, updates the label and reapplies
     * every text through updateText.
     */
    private void changeLanguage() {
        try {
            final String[] languageNameList = language.getLanguageNameList();
            int currentLangIndex = -1;
            for (int i = 0; i < languageNameList.length; i++) {
                if (TextUtils.isEmpty(languageNameList[i]))
                    continue;

                if (languageNameList[i].equals(language.getCurrentLanguageName())) {
                    currentLangIndex = i;
                    break;
                }
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Change Language!");
            builder.setSingleChoiceItems(languageNameList, currentLangIndex, (dialog, which) -> {
                dialog.dismiss();
                language.setCurrentLanguageName(getApplicationContext(), languageNameList[which]);
                binding.txtChangeLanguage.setText(languageNameList[which]);
                updateText();
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null model leaves Prefix_Index unchanged.
     */
    private void setServerDetails(ServerInfoModel serverModel) {
        if (serverModel != null) {
            Prefix_Index = serverModel.getId();
        }
    }

    /**
     * Can be called off the main thread; showProgress posts to the UI thread and shows the
     * localized prefix followed by the progress text.
     */
    @Override
    public void onProgress(String progress) {
        Log.d(TAG, "onProgress: " + progress);
        showProgress(String.format("%s%s", language.get("DownloadingNewVersion", "Downloading new version "), progress));
    }

    /**
     * Posted to the UI thread so it can be called from worker threads. With no dialog, or one that
     * is no longer showing, it creates and shows a new dialog that cannot be cancelled; with one
     * already showing it only changes the message. An empty or null message shows "Please
     * Wait...".
     */
    private void showProgress(final String message) {
        runOnUiThread(() -> {
            try {
                if ((progressDialog != null)) {
                    if (!progressDialog.isShowing()) {
                        progressDialog = new ProgressDialog(LoginActivity.this);
                        if (TextUtils.isEmpty(message)) {
                            progressDialog.setMessage(language.get("PleaseWait", "Please Wait..."));
                        } else {
                            progressDialog.setMessage(message);
                        }
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                    } else {
                        if (TextUtils.isEmpty(message)) {
                            progressDialog.setMessage(language.get("PleaseWait", "Please Wait..."));
                        } else {
                            progressDialog.setMessage(message);
                        }
                    }
                } else {
                    progressDialog = new ProgressDialog(LoginActivity.this);
                    if (TextUtils.isEmpty(message)) {
                        progressDialog.setMessage(language.get("PleaseWait", "Please Wait..."));
                    } else {
                        progressDialog.setMessage(message);
                    }
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);

                    progressDialog.show();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

    }

    /**
     * The dismiss is posted to the UI thread, and the dialog object is kept so the next
     * showProgress can tell it is no longer showing.
     */
    private void dismissProgress() {
        try {
            runOnUiThread(() -> {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Async Task to access the web
    private class AsyncLogin extends AsyncTask<Void, Void, HttpModel> {

        /**
         * The credentials as typed; they are written to SPreferences only after a successful login
         * in onPostExecute.
         */
        private String username, password;
        /**
         * Shadows the activity's Prefix_Index, so every use inside this class, including the
         * stored prefix and the server lookup, refers to the value captured when the button was
         * pressed.
         */
        private int Prefix_Index;

        AsyncLogin(String user, String pass, int prefixIndex) {
            this.username = user;
            this.password = pass;
            this.Prefix_Index = prefixIndex;
        }

        /**
         * Runs on the UI thread before the request and shows the default "Please Wait..." dialog,
         * which onPostExecute dismisses.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(null);
        }

        /**
         * Builds the login parameters and the base URL from the captured server id, then posts the
         * login. parseLoginResponse runs the follow-up calls on this same worker thread. Any
         * exception is printed and null is returned.
         */
        @Override
        protected HttpModel doInBackground(Void... voids) {
            try {

                String baseURL = Config.getBaseURL(getApplicationContext(), this.Prefix_Index);

                // A raw Map is used because the values mix strings with the boolean
                // IsInstallFirstTime.
                Map map = new HashMap<>();
                map.put("UserName", username);
                map.put("Password", password);
                // versionName and versionCode are read separately; versionCode is sent as a
                // string.
                map.put("AppVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                map.put("AppversionCode", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
                map.put("MAC", Utils.getWIFIMacAddress(LoginActivity.this));
                map.put("DeviceModel", AppInfoUtils.getDeviceModel());
                map.put("DeviceMfg", AppInfoUtils.getDeviceManufacturer());
                map.put("OSName", AppInfoUtils.getOSName());
                map.put("IsInstallFirstTime", SPreferences.isInstalledFirstTime(getApplicationContext()));

                // JSONObject copies the map's entries, so removing Password from this copy for the
                // log line leaves the map that is sent unchanged.
                JSONObject mainEntity = new JSONObject(map);
                // keep the password out of the log
                mainEntity.remove("Password");
                Log.i(TAG, "OKHttp -> Request -> " + mainEntity.toString());

                VHApiCallbackImpl vhApiCallback = new VHApiCallbackImpl(baseURL, getApplicationContext());
                // parseLoginResponse returns the original login response only when the
                // upgrade-files call succeeds with a non-empty body; every other path returns
                // null, and onPostExecute then does nothing beyond closing the dialog.
                return parseLoginResponse(vhApiCallback.callLogin(baseURL, map), baseURL, vhApiCallback);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the UI thread with the value from doInBackground. A successful, non-empty body
         * clears the first-install and unauthorized-login flags and parses LoginModel again. A 401
         * or 400 shows the credentials message, and any other failure shows the connectivity
         * message. A null response only closes the dialog.
         */
        @Override
        protected void onPostExecute(HttpModel response) {
            super.onPostExecute(response);
            dismissProgress();
            if (response != null) {
                try {
                    if (response.isSuccess()) {
                        if (!TextUtils.isEmpty(response.getResponse())) {
                            SPreferences.setInstallFirstTime(getApplicationContext(), false);
                            SPreferences.setIsUnauthorizedLoginRequired(getApplicationContext().getApplicationContext(), false);

                            JSONObject jsonObject = new JSONObject(response.getResponse());
                            LoginModel loginModel = new Gson().fromJson(jsonObject.toString(), LoginModel.class);

                            boolean status = loginModel.isStatus();
                            String message = loginModel.getMessage();

                            if (status) {
                                String bdToken = loginModel.getSToken();
                                List<String> wiFiMACs = loginModel.getWiFiMACs();
                                // A null WiFiMACs list means no device restriction. When a list is
                                // present and lacks this device's MAC, an alert is shown and the
                                // method returns before the token, credentials or server are
                                // stored.
                                if (wiFiMACs != null) {
                                    String currentMacAddress = Utils.getWIFIMacAddress(LoginActivity.this);
                                    Log.e(TAG, "WiFi MAC => " + currentMacAddress);
                                    if (!wiFiMACs.contains(currentMacAddress)) {
                                        Common.showAlertDialog(LoginActivity.this,
                                                String.format(language.get("YourPhoneNotSupported", "Your phone model %S not supported for the application"), AppInfoUtils.getDeviceModel()),
                                                null, true);
                                        return;
                                    }
                                }

                                // The token is stored first; createVersionCheckRequest reads it
                                // back as SToken.
                                SPreferences.setBdToken(getApplicationContext(), bdToken);

                                // Blank values are not written, so a blank field never overwrites
                                // stored credentials.
                                if (!TextUtils.isEmpty(username))
                                    SPreferences.setUserName(getApplicationContext(), username);

                                if (!TextUtils.isEmpty(password))
                                    SPreferences.setPassword(getApplicationContext(), password);

                                // The captured prefix is stored; createVersionCheckRequest falls
                                // back to it whenever the activity's Prefix_Index is 0.
                                SPreferences.setPrefix_Index(getApplicationContext(), Prefix_Index);
                                Utils.sendBugfenderInfo(0, username);

                                // The offline entry whose id matches the prefix supplies the
                                // server name and URL. A stored server name is what lets
                                // checkLoginCall forward later launches past the form.
                                List<ServerInfoModel> serverInfoModelList = ServerConfig.getOfflineList(getApplicationContext());
                                if (serverInfoModelList != null) {
                                    for (ServerInfoModel serverModel : serverInfoModelList) {
                                        if (serverModel.getId() == Prefix_Index) {
                                            SPreferences.setServerName(getApplicationContext(), serverModel.getName() + "");
                                            SPreferences.setServerURL(getApplicationContext(), serverModel.getUrl() + "");
                                            break;

                                        }
                                    }
                                }
                                // Continues to the version check, which ends in the home screen or
                                // an update download.
                                moveToNextPage();
                            } else {
                                if (!TextUtils.isEmpty(message)) {
                                    Common.showAlertDialog(LoginActivity.this, message, null, false);
                                }
                            }
                        }

                    } else if (response.isUnauthorized()) {
                        Common.showAlertDialog(LoginActivity.this, language.get("CorrectUserNamePassword", "Username and password does not exist"), null, false);
                    } else if (response.getStatusCode() == 400) {
                        Common.showAlertDialog(LoginActivity.this, language.get("CorrectUserNamePassword", "Username and password does not exist"), null, false);
                    } else {
                        Common.showAlertDialog(LoginActivity.this, language.get("ServerConnectivityIssue", "Cannot connect to server, please try again"), null, false);
                    }
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
        }

        /**
         * Parses the login body. When its status is true, it requests configuration with the token
         * and MAC, storing timeout, data download, RSSI and DFU settings, then requests the
         * upgrade files. It returns the login response only after a successful, non-empty
         * upgrade-files reply; a false status, a failed configuration or a failed upgrade-files
         * call shows an alert and returns null.
         */
        private HttpModel parseLoginResponse(HttpModel response, String baseURL, VHApiCallbackImpl vhApiCallback) {
            if (response != null) {
                try {
                    if (response.isSuccess()) {
                        if (!TextUtils.isEmpty(response.getResponse())) {
                            JSONObject jsonObject = new JSONObject(response.getResponse());
                            Gson gson = new Gson();

                            LoginModel loginModel = gson.fromJson(jsonObject.toString(), LoginModel.class);

                            if (loginModel != null) {
                                if (loginModel.isStatus()) {
                                    String bdToken = loginModel.getSToken();

                                    Map<String, String> configurationParams = new HashMap<>();
                                    configurationParams.put("SToken", bdToken);
                                    configurationParams.put("WifiMAC", Utils.getWIFIMacAddress(LoginActivity.this));

                                    HttpModel vHttpModel = vhApiCallback.callGetConfiguration(baseURL, configurationParams);

                                    // A null configuration reply skips the checks and goes on to
                                    // the upgrade-files request; only a non-null failure or an
                                    // empty body stops the login.
                                    if (vHttpModel != null) {

                                        if (vHttpModel.isSuccess()) {
                                            if(!TextUtils.isEmpty(vHttpModel.getResponse())){
                                                JSONObject confJsonObject = new JSONObject(vHttpModel.getResponse());
                                                ConfigurationModel configurationModel = gson.fromJson(confJsonObject.toString(), ConfigurationModel.class);
                                                if (configurationModel != null) {
                                                    SPreferences.setDeviceConnectionTimeout(LoginActivity.this, configurationModel.getDeviceConnectionInterval());
                                                    SPreferences.setDataDownloadPermissionOrNot(LoginActivity.this, configurationModel.isDataDownload());
                                                    SPreferences.setConfigRSSI(LoginActivity.this, configurationModel.getRssi());
                                                    SPreferences.setDFUEnable(LoginActivity.this, configurationModel.isDFUEnable());
                                                } else {
                                                    Common.showAlertDialog(LoginActivity.this, language.get("IssueInConfigurationFetch", "Issue while configuration fetching"), null, false);
                                                    return null;
                                                }
                                            }else {
                                                Common.showAlertDialog(LoginActivity.this, language.get("IssueInConfigurationFetch", "Issue while configuration fetching"), null, false);
                                                return null;
                                            }

                                        } else {
                                            Common.showAlertDialog(LoginActivity.this, language.get("IssueInConfigurationFetch", "Issue while configuration fetching"), null, false);
                                            return null;
                                        }
                                    }

                                    Map<String, String> upgradeFilesParams = new HashMap<>();
                                    upgradeFilesParams.put("SToken", bdToken);
                                    upgradeFilesParams.put("WifiMAC", Utils.getWIFIMacAddress(LoginActivity.this));

                                    vHttpModel = vhApiCallback.callUpgradeFiles(baseURL, upgradeFilesParams);
                                    if (vHttpModel != null) {
                                        if (vHttpModel.isSuccess()) {
                                            if(!TextUtils.isEmpty(vHttpModel.getResponse())){
                                                JSONObject firmwareFilesObject = new JSONObject(vHttpModel.getResponse());
                                                UpgradeFilesModel upgradeFilesModel = gson.fromJson(firmwareFilesObject.toString(), UpgradeFilesModel.class);
                                                // Paths and versions are stored first, then the GBR1
                                                // and FFMB files download one after the other on
                                                // this worker thread before the login response is
                                                // returned.
                                                if (upgradeFilesModel != null) {
                                                    // Download GBR1 Firmware file
                                                    String gbr1URL = Common.getDFUFileURL(baseURL, upgradeFilesModel.getFileID(), upgradeFilesModel.getGBR1FilePath());
                                                    String gbr1FileName = Common.getDFUFileName(LoginActivity.this, upgradeFilesModel.getGBR1FilePath());
                                                    SPreferences.setGBR1FilePath(context, gbr1FileName);
                                                    SPreferences.setGBR1FWVersion(context, String.valueOf(upgradeFilesModel.getGBR1FWVersion()));
                                                    vhApiCallback.downloadFile(gbr1URL, gbr1FileName, LoginActivity.this);
                                                    // Download FFMB Firmware file
                                                    String ffmbURL = Common.getDFUFileURL(baseURL, upgradeFilesModel.getFileID(), upgradeFilesModel.getFFMBFilePath());
                                                    String ffmbFileName = Common.getDFUFileName(LoginActivity.this, upgradeFilesModel.getFFMBFilePath());
                                                    SPreferences.setFFMBFilePath(context, ffmbFileName);
                                                    SPreferences.setFFMBFWVersion(context, String.valueOf(upgradeFilesModel.getFFMBFWVersion()));
                                                    vhApiCallback.downloadFile(ffmbURL, ffmbFileName, LoginActivity.this);
                                                }
                                                // Returned even when the model is null, as long as
                                                // the body was not empty.
                                                return response;
                                            }
                                        } else {
                                            // A 401 shows the credentials message; other codes are
                                            // passed to Common.getStatusCode, and null is returned
                                            // at the end.
                                            if (vHttpModel.isUnauthorized()) {
                                                Common.showAlertDialog(LoginActivity.this, language.get("CorrectUserNamePassword", "Username and password does not exist"), null, false);
                                            } else {
                                                Common.getStatusCode(LoginActivity.this, vHttpModel.getStatusCode(), language, true);
                                            }
                                        }
                                    }
                                } else {
                                    // A false status shows the server's own message and the login
                                    // stops.
                                    Common.showAlertDialog(LoginActivity.this, loginModel.getMessage(), null, false);
                                }
                            }
                        }

                    } else if (response.getStatusCode() == 400) {
                        // A 400 on the login call shows the credentials message; any other failed
                        // login status shows nothing here and ends in null.
                        Common.showAlertDialog(LoginActivity.this, language.get("CorrectUserNamePassword", "Username and password does not exist"), null, false);
                    }

                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }

            }

            return null;
        }
    }
}
