/*
 * Dialog button handler that logs a settings click and passes action code 2 to the activity's
 * handleDialogAction.
 */
package org.selvonia.painteresque;

import android.content.DialogInterface;

class SettingsDialogClickListener implements DialogInterface.OnClickListener {
    final Painteresque activity;
    SettingsDialogClickListener(Painteresque activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.log("!!!! onClick(Settings) !!!!");
        activity.handleDialogAction(2);
    }
}
