/*
 * Button handler that sets the static Painteresque.restoreLast flag and then closes the settings
 * screen.
 */
package org.selvonia.painteresque;

import android.view.View;

class SettingsDoneClickListener implements View.OnClickListener {

    final Settings settings;
    SettingsDoneClickListener(Settings settings) {
        this.settings = settings;
    }

    public void onClick(View v) {
        Painteresque.restoreLast = true;
        settings.finish();
    }
}
