/*
 * Shows a text-input dialog for native code and returns the result through the native imeFinished
 * callback. init must store the Activity before open is called. open then builds the dialog on the
 * UI thread from a title, UTF-8 initial bytes and a length limit. OK sends the edited text with
 * surrogate characters stripped and isCanceled false; Cancel, back or an outside touch send the
 * unchanged initial text with isCanceled true.
 */
package com.android.app.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.Charset;

public class ImeAlertDialog {
	private static Activity activity_ = null;
	
	private static String emojiFilter(String str)
	{
        String ret = "";

        for (int i = 0; i < str.length(); i++)
        {
        	char c = str.charAt(i);
            // Drops both halves of every surrogate pair, so characters outside the Basic
            // Multilingual Plane, such as most emoji, vanish: "a", an emoji, then "b" yields "ab".
            if ((c >= Character.MIN_HIGH_SURROGATE) && (c <= Character.MAX_HIGH_SURROGATE))
                continue;
            else if ((c >= Character.MIN_LOW_SURROGATE) && (c <= Character.MAX_LOW_SURROGATE))
                continue;
            else
                ret += c;
        }

        return ret;
    }
	
	public native static void imeFinished(String message, boolean isCanceled);
	
	public static void init(Activity activity)
	{
		activity_ = activity;
	}
	
	public static void open(final String title, final byte[] initialTextBytes, final int maxLength) {
		
		activity_.runOnUiThread(new Runnable(){
			public void run() {

				// The initial text arrives as UTF-8 bytes and is decoded here, on the UI thread.
				final String initialText = new String(initialTextBytes, Charset.forName("UTF-8"));
				
				final AlertDialog.Builder alert = new AlertDialog.Builder(activity_);
				
				final EditText editText = new EditText(activity_);
				editText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
				editText.setText(initialText, TextView.BufferType.NORMAL);
				// LengthFilter caps both typed and pasted input at maxLength UTF-16 chars.
				editText.setFilters(new InputFilter[] {
					new InputFilter.LengthFilter(maxLength)
				});

				alert.setTitle(title);
				alert.setMessage("");
				alert.setView(editText);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						imeFinished(emojiFilter(editText.getText().toString()), false);
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						imeFinished(initialText, true);
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						imeFinished(initialText, true);
					}
				});
				alert.setCancelable(true);
				alert.show();
			}
		});
	}
}
