package de.jalvivik.widget;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a password field's hint and text in the default typeface; a password input type
 * otherwise switches the field to monospace.
 */
public class PasswordFontfaceWatcher implements TextWatcher {
	private final EditText field;
	
	/**
	 * Instances are made only through register.
	 */
	private PasswordFontfaceWatcher(EditText field) {
		this.field = field;
	}
	
	/**
	 * Sets the default typeface on field now and again whenever its text changes.
	 */
	public static void register(EditText field) {
		// Set at once, so the hint shows in the default typeface before anything is typed.
		field.setTypeface(Typeface.DEFAULT);
		field.addTextChangedListener(new PasswordFontfaceWatcher(field));
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// The typeface is set only when it changed, so typing does not reset it every time.
		if (field.getTypeface() != Typeface.DEFAULT) {
			field.setTypeface(Typeface.DEFAULT);
		}
	}
}
