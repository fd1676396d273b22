/*
 * Shows how-to-play instructions in a themed dialog and reports the user's answer as a Message
 * whose Bundle holds "Result" set to "OK" or "Cancel". The OK button sends "OK" and dismisses, and
 * cancelling with back or a touch outside sends "Cancel". The checkbox saves the inverse of its
 * state to the show-how-to-play preference. setHandler must be called before the user can answer,
 * because both paths send to the handler without a null check.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class HowToPlayDialog extends Dialog {
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_OK = "OK";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";

	private Handler handler;
	
	public HowToPlayDialog(Context context) {
		super(context, R.style.LightRacerDialogTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Allows back and a touch outside to cancel, which triggers the cancel listener below.
		setCancelable(true);
		setContentView(R.layout.how_to_play_dialog);
		Button okayButton = (Button) findViewById(R.id.ok_button);
		okayButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_OK);
				m.setData(b);
				handler.sendMessage(m);
				// dismiss does not run the cancel listener, so OK sends only the "OK" message.
				HowToPlayDialog.this.dismiss();
			}
		});
		
		CheckBox dontShowAgainCheckbox = (CheckBox) findViewById(R.id.dont_show_again_checkbox);
		dontShowAgainCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton cbutton,
					boolean isChecked) {
				// Checked means "don't show again", so the stored show preference is the opposite
				// of isChecked.
				PreferenceManager.getDefaultSharedPreferences(HowToPlayDialog.this.getContext()).edit()
				.putBoolean(HowToPlayDialog.this.getContext().getString(R.string.key_pref_show_how_to_play),
						!isChecked).commit();
				
				
			}});
		
		TextView title = (TextView) this.findViewById(R.id.title);
		TextView mainText = (TextView) this.findViewById(R.id.how_to_play_short_text);

		this.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
				m.setData(b);
				handler.sendMessage(m);
			}});
		
		Typeface digital = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
		okayButton.setTypeface(digital);
		title.setTypeface(digital);
		mainText.setTypeface(digital);
		dontShowAgainCheckbox.setTypeface(digital);
		

	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	
}
