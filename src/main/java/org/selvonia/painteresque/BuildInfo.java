/*
 * Exposes the device's Android SDK level as a constant that implementing classes read as sdkInt.
 */
package org.selvonia.painteresque;

import android.os.Build;

interface BuildInfo {
	static int sdkInt = Build.VERSION.SDK_INT;
}
