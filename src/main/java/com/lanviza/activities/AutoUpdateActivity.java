/*
 * Downloads an app update APK and hands it to the system package installer, then reports the
 * user's choice through a static callback. onCreate reads the app name, version, download URL and
 * mandatory flag from the launch extras. onResume then either asks for storage permission or
 * starts a Downloader behind a horizontal progress dialog. The Downloader reports back through the
 * DownloadListener methods, and on completion the installer is started for a result, after which
 * onActivityResult finishes or, for a mandatory update, blocks with a dialog. setCallback must be
 * called before the activity starts.
 */
package com.lanviza.activities;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.lanviza.network.Downloader;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.PermissionUtils;

import java.io.File;
import java.lang.reflect.Method;

public class AutoUpdateActivity extends Activity implements Downloader.DownloadListener {
	private final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	/**
	 * Request code for the installer activity; onActivityResult marks the install finished only
	 * for this code.
	 */
	private final int RESULT_INSTALL = 1;

	/**
	 * Non-null once a download has been started, and onResume uses it to avoid starting a second
	 * download when the activity resumes again.
	 */
	private ProgressDialog progressDialog;
	private Downloader downloader;
	private File apkFile;
	/**
	 * Set when the installer returns, so that resuming the activity afterwards does not start the
	 * download again.
	 */
	private boolean installFinished = false;
	private boolean upgradeMandatory = false;
	private String appName = null;
	private String newVersion = null;
	private String upgradeUrl = null;
	/**
	 * Static, so every instance shares it, and it must be set through setCallback before the
	 * activity is launched.
	 */
	private static AutoUpdateCallback callback;
	/**
	 * Lets showUpdateDialog ask for the permission directly the first time and show an explanation
	 * dialog on later calls.
	 */
	private boolean firstPermissionRequest = true;
	private static final int REQUEST_CODE = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		installFinished = false;

    // Without extras there is no URL to download from, so the activity closes at once and no
    // callback method is called.
    if (getIntent() == null || getIntent().getExtras() == null) {
      finish();
      return;
    }

		final Bundle extras = getIntent().getExtras();
		this.appName = extras.getString("appName");
		this.newVersion = extras.getString("newVersion");
		this.upgradeUrl = extras.getString("upgradeUrl");
		this.upgradeMandatory = extras.getBoolean("isUpgradeMandatory");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after the permission prompt closes and after the installer returns,
		// and a non-null dialog means a download was already started.
		if (progressDialog != null) {
			Log.d(Constants.LOG_TAG, "Second call to onResume");
			return;
		}
		if (installFinished) {
			return;
		}

		// Without storage permission the download waits, and after the user answers the prompt the
		// activity resumes and this check runs again.
		if (!PermissionUtils.hasStoragePermission(this)) {
      showUpdateDialog();
			return;
		}

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(Color.LTGRAY);
		setContentView(layout);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// Max and progress mean nothing until the first onDownloadProgress call leaves
		// indeterminate mode and sets both in kilobytes.
		progressDialog.setMax(0);

	    progressDialog.setTitle("Please Wait");
	    progressDialog.setMessage("Downloading " + appName + " " + newVersion);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
    progressDialog.setOnKeyListener(keyListener);
		if (Build.VERSION.SDK_INT >= 14) {
			progressDialog.setProgressNumberFormat("%1d KB/%2d KB");
		}
		progressDialog.show();
		// The APK goes into the directory chosen by getUpdateDirectory under a fixed name, so each
		// download replaces the previous one.
		apkFile = new File(getUpdateDirectory(this), "/lanviza-upgrade-1.apk");
		downloader = new Downloader(upgradeUrl, apkFile);
		downloader.setListener(this);
		downloader.start();
	}

  /**
   * The back key on the progress dialog counts as declining: the dialog closes, onUpdateDeclined
   * is called, and finishing the activity cancels the download in onDestroy.
   */
  private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
        Log.v(Constants.LOG_TAG, "User pressed on back button");
        DialogUtils.dismiss(dialog);
        finishWithResult(true);
        return true;
      }
      return false;
    }
  };

  /**
   * requestPermissions is looked up by reflection so the code runs on API levels that lack it; any
   * failure is ignored and then no request is made.
   */
  private void requestStoragePermission() {
    try {
      Method requestPermissions = Activity.class.getDeclaredMethod("requestPermissions", new Class[]{String[].class, int.class});
      requestPermissions.invoke(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
    } catch (Throwable e) {
    }

  }

  private void showUpdateDialog() {
    // The first call asks for the permission directly, while later calls, for example after a
    // denial or a failed download, first explain why storage access is needed.
    if (firstPermissionRequest) {
      firstPermissionRequest = false;
      requestStoragePermission();
    } else {
      final String title = "New version is available";
      final String message = "In order to download and save the update, we need to access your device storage";
      final String positive = "Get the new version";
      final String negative = "don't update";

      // Accepting the explanation asks for the permission again, and the resume that follows
      // re-runs the check in onResume.
      final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          DialogUtils.dismiss(dialog);
          requestStoragePermission();
        }
      };

      final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finishWithResult(true);
        }
      };

      final AlertDialog.Builder builder = DialogUtils.createAlertBuilder(this)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setIcon(android.R.drawable.ic_popup_sync)
        .setPositiveButton(positive, positiveListener)
        .setNegativeButton(negative, negativeListener);

      // The dialog is not shown while the activity is finishing, and any failure to show it is
      // ignored.
      if (!isFinishing()) {
        try {
          builder.show();
        } catch (Exception e) {
          // do nothing
        }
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
		} catch (Exception e) {}
		try {
			// Cancelling the Downloader stops a transfer that is still running once the activity
			// is destroyed.
			if (downloader != null) {
				downloader.cancel();
			}
		} catch (Exception e) {}
	}

	@Override
	public void onDownloadStarted() {
	}

	@Override
	public void onDownloadFailed() {
		// Clearing progressDialog lets a later onResume start a fresh download.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}

    // If permission was already granted on the first resume, firstPermissionRequest is still true,
    // so this call only re-requests the permission instead of showing the explanation dialog.
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showUpdateDialog();
      }
    });
	}

	@Override
	public void onDownloadCompleted() {
		Log.d(Constants.LOG_TAG, "onDownloadCompleted: ");

		// Dialog updates are posted to the UI thread, and exceptions are ignored, for example when
		// the dialog has already been cleared.
		this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          progressDialog.setMessage("Running installer");
          progressDialog.setIndeterminate(true);
          progressDialog.dismiss();
        } catch (Exception e) { }
      }
    });

		StrictMode.VmPolicy oldPolicy = StrictMode.getVmPolicy();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// EXTRA_RETURN_RESULT asks the installer to report back, so onActivityResult runs with
		// RESULT_INSTALL when the installer closes.
		i.putExtra(Intent.EXTRA_RETURN_RESULT, true);
		i.putExtra(Intent.EXTRA_ALLOW_REPLACE, true);
		i.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, getApplicationInfo().packageName);
		startActivityForResult(i, RESULT_INSTALL);
		StrictMode.setVmPolicy(oldPolicy);
	}

	@Override
	public void onDownloadProgress(final long downloaded, final long total) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          progressDialog.setIndeterminate(false);
          // Shifting right by 10 divides by 1024, turning bytes into kilobytes: a total of
          // 5,242,880 bytes gives a max of 5120, and 2,621,440 downloaded bytes show as 2560
          // KB/5120 KB.
          progressDialog.setMax((int) (total >> 10));
          progressDialog.setProgress((int) (downloaded >> 10));
        } catch (Exception e) { }
      }
    });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// resultCode is not checked, so a cancelled installation also counts as finished.
		if (requestCode == RESULT_INSTALL) {
			installFinished = true;
		}
		// For a mandatory update the user can only install or leave: the dialog's key listener
		// consumes the back key, Install launches the installer again with the same request code,
		// and Exit goes to the home screen and ends the process.
		if (upgradeMandatory) {
			DialogUtils.createAlertBuilder(this)
			.setTitle("Update required")
			.setMessage("Update is mandatory. In order to continue using the app, please install the new version.")
			.setPositiveButton("Install", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(apkFile), APK_MIME_TYPE);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivityForResult(i, RESULT_INSTALL);
				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					System.exit(0);
				}
			}).setIcon(android.R.drawable.ic_popup_sync).setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return true;
					} else {
						return false;
					}
				}
			}).setOnCancelListener(null).show();
		} else {
			// A non-mandatory update ends with onUpdateAccepted once the installer returns,
			// whatever the installer reported.
			finishWithResult(false);
		}
	}

	/**
	 * Below API 8 this builds an app cache path on external storage and creates it if missing;
	 * otherwise it uses the external cache directory. If either gives null, for example when
	 * mkdirs fails or external storage is unavailable, the internal cache directory is used.
	 */
	private File getUpdateDirectory(Context context) {
		File updateDirectory = null;

		if (Build.VERSION.SDK_INT < 8) {
			updateDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
					+ context.getPackageName() + "/cache/");
			if (!updateDirectory.exists()) {
				if (!updateDirectory.mkdirs()) {
					updateDirectory = null;
				}
			}
		} else {
			updateDirectory = context.getExternalCacheDir();
		}

		if (updateDirectory == null) {
			updateDirectory = context.getCacheDir();
		}

		return updateDirectory;
	}

	/**
	 * If no callback is set, this only logs and returns, so the activity is not finished on this
	 * path.
	 */
	private void finishWithResult(boolean declined) {
		if (callback == null) {
			Log.e(Constants.LOG_TAG, "AutoUpdateCallback must be set before starting AutoUpdateActivity");
			return;
		}

		if (declined) {
			callback.onUpdateDeclined();
		} else {
			callback.onUpdateAccepted();
		}
		finish();
	}

	/**
	 * This replaces any earlier callback for all instances.
	 */
	public static void setCallback(AutoUpdateCallback callback) {
		AutoUpdateActivity.callback = callback;
	}

	public static interface AutoUpdateCallback {
		void onUpdateDeclined();
		void onUpdateAccepted();
	}
}
