/*
 * Dialog button handler that logs a quit click and passes action code 0 to the activity, the same
 * code a dialog cancel sends.
 */
package org.selvonia.painteresque;

import android.content.DialogInterface;

class QuitClickListener implements DialogInterface.OnClickListener {
    final Painteresque activity;
    QuitClickListener(Painteresque activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.log("!!!! onClick(Quit) !!!!");
        activity.handleDialogAction(0);
    }
}
