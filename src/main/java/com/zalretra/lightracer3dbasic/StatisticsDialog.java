/*
 * Shows a cancelable, themed dialog offering achievements and leaderboard views and reports the
 * player's pick through a Handler. Each button sends a Message whose bundle maps KEY_DIALOG_RESULT
 * to its result string, then dismisses the dialog. Cancelling sends DIALOG_RESULT_CANCEL.
 * setHandler must be called before the dialog is shown, as all three listeners send through
 * handler unchecked.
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

public class StatisticsDialog extends Dialog
{
	/**
	 * These are the values the handler compares against the string stored under KEY_DIALOG_RESULT.
	 */
	public static final String DIALOG_RESULT_LEADERBOARD = "Leaderboard";
	public static final String DIALOG_RESULT_ACHIEVEMENTS = "Achievements";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";

	public static final String KEY_DIALOG_RESULT = "Result";

	private Handler handler;

	public StatisticsDialog(Context context)
	{
		super(context, R.style.LightRacerDialogTheme);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setCancelable(true);		

		setContentView(R.layout.statistics_dialog);		

		Button achievementsButton = (Button)findViewById(R.id.achievements_button);
		achievementsButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View arg0) 
			{
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_ACHIEVEMENTS);
				m.setData(b);
				// The message is sent before dismiss(), which does not trigger the cancel
				// listener, so one press produces one message.
				handler.sendMessage(m);
				dismiss();
			}
		});

		Button leaderboardButton = (Button)findViewById(R.id.leaderboard_button);
		leaderboardButton.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View arg0) 
			{
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_LEADERBOARD);
				m.setData(b);
				handler.sendMessage(m);
				dismiss();
			}
		});

		// The font is read from assets on every onCreate and applied to both buttons and the
		// title.
		Typeface digital = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
		achievementsButton.setTypeface(digital);
		leaderboardButton.setTypeface(digital);

		TextView title = (TextView)findViewById(R.id.title);
		title.setTypeface(digital);
		
		// If they cancel, send a cancel message to the handler
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0) 
			{
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
				m.setData(b);
				handler.sendMessage(m);
			}
		});
	}

	public void setHandler(Handler handler) 
	{
		this.handler = handler;
	}
}
