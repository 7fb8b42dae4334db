package com.lanviza.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.lanviza.Constants;
import com.lanviza.network.client.FileDownloader;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.PermissionUtils;

import java.io.File;
import java.lang.reflect.Method;

public class AutoUpdateActivity extends Activity implements FileDownloader.Listener {
    private static final int PERMISSION_REQUEST_CODE = 1000;

    private FileDownloader downloader;
    private File apkFile;
    private final String mimeType = "application/vnd.android.package-archive";
    private final int installRequestCode = 1;
    private ProgressDialog progressDialog;
    private boolean installAttempted = false;
    private boolean upgradeMandatory = false;
    private String appName = null;
    private String newVersion = null;
    private String upgradeUrl = null;

    private static AutoUpdateCallback callback;
    private boolean shouldRequestPermission = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        installAttempted = false;

        if (getIntent() != null && getIntent().getExtras() != null) {
            final Bundle extras = getIntent().getExtras();
            appName = extras.getString("appName");
            newVersion = extras.getString("newVersion");
            upgradeUrl = extras.getString("upgradeUrl");
            upgradeMandatory = extras.getBoolean("isUpgradeMandatory");
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (progressDialog != null) {
            Log.d(Constants.LOG_TAG, "Second call to onResume");
            return;
        }

        if (installAttempted) {
            return;
        }

        if (!PermissionUtils.canWriteExternalStorage(this)) {
            promptUpdate();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.setBackgroundColor(Color.LTGRAY);
        setContentView(linearLayout);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(0);
        progressDialog.setTitle("Please Wait");
        progressDialog.setMessage("Downloading " + appName + " " + newVersion);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnKeyListener(backKeyListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
        }
        progressDialog.show();

        apkFile = new File(getUpdateCacheDir(this), "/lanviza-upgrade-1.apk");
        downloader = new FileDownloader(upgradeUrl, apkFile);
        downloader.setListener(this);
        downloader.start();
    }

    private DialogInterface.OnKeyListener backKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                Log.v(Constants.LOG_TAG, "User pressed on back button");
                DialogUtils.dismiss(dialog);
                AutoUpdateActivity.this.finishWithResult(false);
                return true;
            }
            return false;
        }
    };

    @TargetApi(23)
    private void requestStoragePermission() {
        String permission[] = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE } ;
        try {
            Method method = Activity.class.getDeclaredMethod("requestPermissions", String[].class, Integer.TYPE);
            method.invoke(this, permission, PERMISSION_REQUEST_CODE);
        } catch (Throwable e) {
        }
    }

    private void promptUpdate()
    {
        if (shouldRequestPermission) {
            shouldRequestPermission = false;
            requestStoragePermission();
        } else {
            String title =  "New version is available";
            String message = "In order to download and save the update, we need to access your device storage";
            String okString = "Get the new version";
            String skipString = "don't update";

            OnClickListener okListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogUtils.dismiss(dialog);
                    requestStoragePermission();
                }
            };
            OnClickListener cancelListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AutoUpdateActivity.this.finishWithResult(true);
                }
            };
            AlertDialog.Builder dlgAlert = DialogUtils.createAlertDialogBuilder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setIcon(17301599)
                    .setPositiveButton(okString, okListener)
                    .setNegativeButton(skipString, cancelListener);
            if (!isFinishing()) {
                try {
                    dlgAlert.show();
                } catch (Exception exception) {}
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                Log.v(Constants.LOG_TAG, "Dismissing previous dialog, because visible");
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }

        try {
            if (downloader != null) {
                downloader.cancel();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDownloadStarted() {
        // not in use
    }

    @Override
    public void onDownloadFailed() {
        // Called when the download failed.

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                promptUpdate();
            }
        });
    }

    @Override
    public void onDownloadCompleted() {
        // This method is called when downloading new APK is completed.
        // A file should exist in apkFile, so we can use it and issue the installation intent.

        Log.d(Constants.LOG_TAG, "onDownloadCompleted: ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setMessage("Running installer");
                    progressDialog.setIndeterminate(true);
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        installApk();
    }

    private void installApk() {
        StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmPolicyBuilder.build());

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri fileUri = Uri.fromFile(apkFile);
        intent.setDataAndType(fileUri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        intent.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
        intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getApplicationInfo().packageName);
        startActivityForResult(intent, installRequestCode);

        StrictMode.setVmPolicy(oldPolicy);
    }

    @Override
    public void onDownloadProgress(final long downloaded, final long total) {
        // Progress report

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMax((int) (total >> 10));
                    progressDialog.setProgress((int) (downloaded >> 10));
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Called when installing new APK is completed.

        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == installRequestCode) {
            installAttempted = true;
        }

        if (upgradeMandatory) {
            DialogUtils.createAlertDialogBuilder(this)
                    .setTitle("Update required")
                    .setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
                    .setPositiveButton("Install", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AutoUpdateActivity.this.installApk();
                        }
                    })
                    .setNegativeButton("Exit", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_HOME);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            AutoUpdateActivity.this.startActivity(i);
                            System.exit(0);
                        }
                    })
                    .setIcon(17301599)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                                return true;
                            return false;
                        }
                    })
                    .setOnCancelListener(null)
                    .show();

        } else {
            finishWithResult(false);
        }
    }

    private File getUpdateCacheDir(Context context) {
        File dir = null;

        // Find the dir to save the downloaded APK
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
            File sdDir = android.os.Environment.getExternalStorageDirectory();
            String sdPath = sdDir.getPath() + "/Android/data/";
            dir = new File(sdPath + context.getPackageName() + "/cache/");
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    dir = null;
                }
            }
        } else {
            dir = context.getExternalCacheDir();
        }

        if (dir == null) {
            dir = context.getCacheDir();
        }

        return dir;
    }

    private void finishWithResult(boolean skipUpdate) {
        if (callback == null) {
            Log.e(Constants.LOG_TAG, "AutoUpdateCallback must be set before starting AutoUpdateActivity");
            return;
        }

        if (skipUpdate) {
            callback.onUpdateSkipped();
        } else {
            callback.onUpdateDone();
        }
        finish();
    }

    public static void setCallback(AutoUpdateCallback cb) {
        AutoUpdateActivity.callback = cb;
    }

    public interface AutoUpdateCallback {
        void onUpdateDone();
        void onUpdateSkipped();
    }
}
