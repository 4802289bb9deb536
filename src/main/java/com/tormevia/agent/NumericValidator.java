/*
 * Checks a preference edit as a whole number within inclusive bounds, min to max, with min 0 when
 * only max is given. Text that is not a number is rejected silently, and an out-of-range number is
 * rejected after a dialog names both bounds.
 */
package com.tormevia.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;

public class NumericValidator implements Preference.OnPreferenceChangeListener{
	private final Context context;
	private final long max;
	private final long min;
	private long newValLong;
	
	public NumericValidator (Context context, long max) {
		this.context = context;
		this.max = max;
		this.min = 0;
	}
	public NumericValidator (Context context, long min, long max) {
		this.context = context;
		this.max = max;
		this.min = min;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valid = true;
		try {
			// newValue must be a String; it is trimmed first, so " 42 " passes as 42, and with max
			// 10, "10" is accepted while "11" is not.
			this.newValLong = Long.parseLong(((String) newValue).trim());
		} catch (NumberFormatException e) {
			return false;
		}
		
		if ( this.max < this.newValLong || this.min > this.newValLong ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(R.string.invalid_input);
			builder.setMessage(String.format(this.context.getString(R.string.numeric_range), this.min, this.max));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			valid=false;
		}
		
		return valid;
	}
}
