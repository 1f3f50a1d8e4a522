/*
 * A dialog preference that edits an integer with a slider bounded by minValue and maxValue, which
 * default to 0 and 100 with an increment of 1. The dialog opens on the persisted value, and
 * onProgressChanged snaps the slider into currentValue. A positive close offers that value to the
 * change listener before persisting it. The static multiplier is shared by every instance.
 */
package org.selvonia.libs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.selvonia.painteresque.free.R;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private final int defaultValue;
	private final int minValue;
	private final int maxValue;
	private final int incValue;

	private SeekBar seekBar;
	private TextView valueView;
	private int currentValue;

	public static int multiplier = 1;

	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "minValue", 0);
		maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "maxValue", 100);
		incValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "incValue", 1);
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);

		currentValue = defaultValue;
	}

	public int getValue()
	{
		if(shouldPersist() == true) currentValue = getPersistedInt(defaultValue);
		return currentValue;
	}

	public void setValue(int value)
	{
		// Out-of-range values are clamped: with the default range, 150 becomes 100 and -5 becomes
		// 0.
		if(value < minValue) value = minValue;
		if(value > maxValue) value = maxValue;
		currentValue = value;
		if(shouldPersist() == true) persistInt(currentValue);
		notifyChanged();
	}

	@Override
	public CharSequence getSummary()
	{
		final CharSequence summary = super.getSummary();
		if(summary == null) return null;

		if(shouldPersist() == true) currentValue = getPersistedInt(defaultValue);
		// The summary is a format string that takes the current value, such as "%d px".
		return String.format(summary.toString(), currentValue);
	}

	/**
	 * Reloading the persisted value first discards slider moves that a cancelled earlier dialog
	 * left in currentValue.
	 */
	@Override
	protected View onCreateDialogView()
	{
		// Restore existing state
		currentValue = getPersistedInt(defaultValue);

		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_slider, null);

		((TextView)view.findViewById(R.id.min_value)).setText(Integer.toString(minValue));
		((TextView)view.findViewById(R.id.max_value)).setText(Integer.toString(maxValue));

		seekBar = view.findViewById(R.id.seek_bar);
		seekBar.setMax(maxValue - minValue);
		// Progress counts from minValue, so the bar spans 0..max-min. setProgress runs before the
		// listener is attached, so the callback does not see the initial position.
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);

		valueView = view.findViewById(R.id.current_value);
		valueView.setText(Integer.toString(currentValue));
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if(positiveResult == true)
		{
			// The listener can veto persisting, but notifyChanged runs either way to refresh the
			// summary.
			if(callChangeListener(currentValue) == true) persistInt(currentValue);
			notifyChanged();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
	{
		currentValue = minValue + newValue;

		// Snap to the increment step, unless the multiplier is disabled
		final int m = multiplier < 1 ? 1 : incValue*multiplier;

		// For example, min 0, incValue 5, multiplier 1 and progress 23 give 23/5 = 4, then 20.
		// Integer division truncates toward zero.
		if(m > 1)
		{
			currentValue = (currentValue/m);
			currentValue = m*currentValue;
		}

		valueView.setText(Integer.toString(currentValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek)
	{
	}
}
