/*
 * Dialog button handler that logs a select-image click and passes action code 1 to the activity's
 * handleDialogAction.
 */
package org.selvonia.painteresque;

import android.content.DialogInterface;

class SelectImageClickListener implements DialogInterface.OnClickListener {
    final Painteresque activity;
    SelectImageClickListener(Painteresque activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.log("!!!! onClick(Select New Image) !!!!");
        activity.handleDialogAction(1);
    }
}
