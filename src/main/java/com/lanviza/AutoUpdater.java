package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.lanviza.activities.AutoUpdateActivity;
import com.lanviza.util.DialogUtils;
import com.lanviza.util.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for auto update captured application.<br>
 * Use {@link #parseUpdate(JSONObject)} for fill all nessaery data<br>
 * after {@link #parseUpdate(JSONObject)} if you want to show dialog call {@link #showUpdateDialog(Activity)} <br>
 * if you want control for dialog {@link #hasUpdate()} return ture if there is something to do
 */
public class AutoUpdater {

    /**
     * Result codes are plain ints; keep them matching the values passed to onResult() below and in
     * startUpdateActivity().
     */
    public interface UpdateListener {
        /**
         * Receives the outcome of an update attempt
         * @param type 0 = no Activity available, 1 = update data could not be parsed,
         * 2 = user declined the update, 3 and 4 = reported by the update activity
         */

          void onResult(int type);
    }

    private String upgradeUrl;
    private String newVersion;
    private String appName;

    private final UpdateListener listener;

    private AlertDialog updateDialog;

    /**
     * Starts true, so showUpdateDialog() does nothing until parseUpdate() has succeeded.
     */
    private boolean noUpdateData = true;

    /**
     * @param listener - register hook for auto update event listener
     */
    public AutoUpdater(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * setter for all data that is need to run the update<br>
     * json is look like :<br>
     * appName the application name<br>
     * newVersion the new version<br>
     * upgradeUrl Url to start the update from<br>
     * @param jsonObject update data
     */
    public void parseUpdate(JSONObject jsonObject) {
        try {
            // All three keys are required; if any is missing, the whole update is treated as
            // unparseable.
            appName = jsonObject.getString("appName");
            newVersion = jsonObject.getString("newVersion");
            upgradeUrl = jsonObject.getString("upgradeUrl");
            noUpdateData = false;
        } catch (JSONException e) {
            // A failed parse also clears an earlier successful one, so a stale update is never
            // shown.
            noUpdateData = true;
            appName = null;
            Log.d(Constants.LOG_TAG, "Fail to update, can parse data", e);
            listener.onResult(1);
        }
    }

    /**
     * Will show the default dialog for update <br>
     * @param activity that will show the dialog
     */
    public void showUpdateDialog(final Activity activity) {

        // Returns silently without notifying the listener; only a null Activity reports code 0.
        if(noUpdateData){
            return;
        }

        if (activity == null) {
            Log.d(Constants.LOG_TAG, "Fail to update, there is no Activity to show the 'New version is ready' Dialog");
            listener.onResult(0);
            return;
        }

        String dialogTitle = "New version is available";
        String dialogMessage = "Would you like to download and install the new version?";
        String buttonYesText = "Yes";
        String buttonNoText = "No";

        // The message only warns about storage permission; the permission itself is not requested
        // here.
        if (!PermissionUtils.hasStoragePermission(activity)) {
            dialogMessage = "Would you like to download and install the new version? (Storage permission will be required)";
        }

        updateDialog = DialogUtils.createAlertBuilder(activity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_popup_sync)
                .setPositiveButton(buttonYesText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int in) {
                        startUpdateActivity(activity);
                        updateDialog = null;
                        // Clearing appName is what makes hasUpdate() return false once the user
                        // has answered.
                        appName = null;
                        noUpdateData = true;
                    }
                })
                .setNegativeButton(buttonNoText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int in) {
                        updateDialog = null;
                        appName = null;
                        noUpdateData = true;
                        listener.onResult(2);
                    }
                })
                .create();

        updateDialog.show();
    }

    /**
     * Dismiss the dialog
     */
    public void dismissDialog() {
        if (updateDialog == null) {
            return;
        }
        updateDialog.dismiss();
        updateDialog = null;
    }

    /**
     * indicator if we have what to update
     * @return true if update data is pending
     */
    public boolean hasUpdate() {
        // Depends only on appName, which is cleared by either dialog answer and never by
        // dismissDialog().
        if (null != appName) {
            return true;
        }
        return false;
    }

    private void startUpdateActivity(Activity activity) {
        // A finishing Activity cannot start the update screen, so it is reported the same way as
        // no Activity (code 0).
        if (activity == null || activity.isFinishing()) {
            Log.d(Constants.LOG_TAG, "Fail to update, there is no Activity");
            listener.onResult(0);
            return;
        }

        // The callback is held statically by AutoUpdateActivity, so a newer AutoUpdater replaces
        // it.
        AutoUpdateActivity.setCallback(new AutoUpdateActivity.AutoUpdateCallback() {
            @Override
            public void onUpdateAccepted() {
                listener.onResult(3);
            }

            @Override
            public void onUpdateDeclined() {
                listener.onResult(4);
            }
        });
        Intent updateIntent = new Intent(activity, AutoUpdateActivity.class);
        // setFlags replaces rather than adds, so after these three calls only
        // FLAG_ACTIVITY_NEW_TASK is in effect.
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        updateIntent.putExtra("appName", appName);
        updateIntent.putExtra("newVersion", newVersion);
        updateIntent.putExtra("upgradeUrl", upgradeUrl);
        updateIntent.putExtra("isUpgradeMandatory", false);
        activity.startActivity(updateIntent);

    }
}
