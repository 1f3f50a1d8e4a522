/*
 * Handles a dialog cancel by logging it and passing action code 0 to the activity, the same code
 * QuitClickListener sends.
 */
package org.selvonia.painteresque;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Painteresque activity;
    DialogCancelListener(Painteresque activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        activity.log("!!!! onCancel() !!!!");
        activity.handleDialogAction(0);
    }
}
