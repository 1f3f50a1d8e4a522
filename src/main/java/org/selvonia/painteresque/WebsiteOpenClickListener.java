/*
 * Preference click handler that starts an ACTION_VIEW intent for a fixed web address through the
 * settings activity and returns true to mark the click handled.
 */
package org.selvonia.painteresque;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class WebsiteOpenClickListener implements Preference.OnPreferenceClickListener {

    final Settings settings;
    WebsiteOpenClickListener(Settings settings) {
        this.settings = settings;
    }

    public boolean onPreferenceClick(Preference pref) {
        settings.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://painteresque.example/android/")));

        return true;
    }
}
