/*
 * Dialog button handler that logs a redo click and passes action code 3 to the activity's
 * handleDialogAction.
 */
package org.selvonia.painteresque;

import android.content.DialogInterface;

class RedoClickListener implements DialogInterface.OnClickListener {
    final Painteresque activity;
    RedoClickListener(Painteresque activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.log("!!!! onClick(Redo) !!!!");
        activity.handleDialogAction(3);
    }
}
