/*
 * A list preference that uses its summary as a format string filled with the selected entry's
 * label, and ignores values not among its entries. Each accepted change calls notifyChanged, so
 * the summary shown is rebuilt.
 */
package org.selvonia.libs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public final class BetterListPreference extends ListPreference
{
	private final String defaultValue;

	public BetterListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.defaultValue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
	}

	@Override
	public CharSequence getSummary()
	{
		final CharSequence summary = super.getSummary();
		if(summary == null) return null;

		// Without a selected entry the summary is shown unformatted
		final CharSequence entry = getEntry();
		// For example, summary "Quality: %s" with entry "High" yields "Quality: High".
		return entry == null ? summary.toString() : String.format(summary.toString(), entry);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if(positiveResult == true)
			notifyChanged();
	}

	@Override
	public void setValue(String value)
	{
		// Values that are not among the entries are ignored.
		if(findIndexOfValue(value) >= 0)
		{
			super.setValue(value);
			notifyChanged();
		}
	}
}
