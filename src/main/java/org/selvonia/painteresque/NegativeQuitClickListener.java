/*
 * Dialog button handler that logs a quit click and passes action code -1 to the activity's
 * handleDialogAction.
 */
package org.selvonia.painteresque;

import android.content.DialogInterface;

class NegativeQuitClickListener implements DialogInterface.OnClickListener {
    final Painteresque activity;
    NegativeQuitClickListener(Painteresque activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.log("!!!! onClick(Quit) !!!!");
        activity.handleDialogAction(-1);
    }
}
