/*
 * Shows a cancelable, themed dialog for picking a solo campaign difficulty and reports the pick to
 * the caller through a Handler. Each of the easy, medium and hard buttons posts a Message whose
 * data bundle maps KEY_DIALOG_RESULT to its difficulty string, then dismisses the dialog.
 * Cancelling posts DIALOG_RESULT_CANCEL instead. setHandler must be called before the user can
 * act, because every listener sends through handler without a null check.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SoloCampaignDialog extends Dialog {
	
	/**
	 * The caller reads the result with this key from msg.getData(); its value is one of the four
	 * result strings below.
	 */
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	public static final String DIALOG_RESULT_EASY = "Easy";
	public static final String DIALOG_RESULT_MEDIUM = "Medium";
	public static final String DIALOG_RESULT_HARD = "Hard";
	
	private Handler handler;

	public SoloCampaignDialog(Context context) {
		super(context, R.style.LightRacerDialogTheme);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setCancelable(true);		

		setContentView(R.layout.solo_campaign_dialog);		

        // Each listener closes the dialog with dismiss(), which does not fire the cancel listener,
        // so a button press yields one message and no extra cancel message.
        Button easyButton = (Button)findViewById(R.id.easy_button);
        easyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_EASY);
				m.setData(b);
				handler.sendMessage(m);
				dismiss();
			}
		});
        
        Button mediumButton = (Button)findViewById(R.id.medium_button);
        mediumButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_MEDIUM);
				m.setData(b);
				handler.sendMessage(m);
				dismiss();
			}
		});

        Button hardButton = (Button)findViewById(R.id.hard_button);
        hardButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_HARD);
				m.setData(b);
				handler.sendMessage(m);
				dismiss();
			}
		});
        
        // The font is loaded from the app's assets each time onCreate runs. Every id looked up
        // from here on must exist in solo_campaign_dialog, since each found view is styled without
        // a null check.
        Typeface digital = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
        easyButton.setTypeface(digital);
        mediumButton.setTypeface(digital);
        hardButton.setTypeface(digital);
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setTypeface(digital);

        TextView campaignModeText = (TextView)findViewById(R.id.campaign_modes_desc_text);
        campaignModeText.setTypeface(digital);

        TextView selectDifficultyLabel = (TextView)findViewById(R.id.select_difficulty_label);
        selectDifficultyLabel.setTypeface(digital);
        
        // If they cancel, send a cancel message to the handler
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0) {
				// Runs when the dialog is cancelled, for example by the back key, which
				// setCancelable(true) above allows; it posts the result but does not call dismiss
				// itself.
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
				m.setData(b);
				handler.sendMessage(m);
			}
		});
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
