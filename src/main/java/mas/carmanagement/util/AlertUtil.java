/*
 * Shows a one-button alert dialog on top of the given activity.
 */
package mas.carmanagement.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class AlertUtil {

    // Shows an alert with an OK button; OK also closes the activity when closeActivity is true
    public static void showAlert(final Activity activity, String title, String message, final boolean closeActivity) {
        // The dialog can't be cancelled, so back and outside touches leave it open; OK is the only
        // way out, which makes sure the finish step runs when it was asked for.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // closeActivity is final so the listener can still read it after showAlert
                        // has returned.
                        if (closeActivity) {
                            activity.finish();
                        }
                    }
                })
                .show();
    }
}
