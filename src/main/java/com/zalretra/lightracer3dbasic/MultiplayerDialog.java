/*
 * Shows a cancelable, themed dialog with join and host buttons and reports the user's choice to
 * its owner through a Handler instead of a return value. Each button click builds a Message whose
 * data Bundle maps the result key to join or host, sends it, and then dismisses the dialog.
 * Backing out fires the cancel listener, which sends the cancel result. setHandler has to be
 * called before the dialog can be clicked or cancelled, because every path dereferences the
 * handler field.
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

/**
 * A dialog allowing the user to choose whether to host or join a multiplayer game.
 */
public class MultiplayerDialog extends Dialog {

	/**
	 * Bundle key under which every message from this dialog stores exactly one of the three result
	 * strings below.
	 */
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_JOIN = "Join";
	public static final String DIALOG_RESULT_HOST = "Host";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";

	private Handler handler;

	public MultiplayerDialog(Context context) {
		super(context, R.style.LightRacerDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setContentView(R.layout.mp_join_or_host_dialog);
		Button joinGameButton = (Button) findViewById(R.id.join_game_button);
		joinGameButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_JOIN);
				m.setData(b);
				handler.sendMessage(m);
				// Dismiss runs after the message is sent. Dismissing does not fire the cancel
				// listener, so one button click yields one message.
				dismiss();
			}
		});
		Button hostGameButton = (Button) findViewById(R.id.host_game_button);
		hostGameButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_HOST);
				m.setData(b);
				handler.sendMessage(m);
				dismiss();
			}
		});
		
		Typeface digital = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
		joinGameButton.setTypeface(digital);
		hostGameButton.setTypeface(digital);
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(digital);
		
		// Runs on a back press because the dialog is cancelable. It only sends a message and does
		// not call dismiss, since cancelling already closes the dialog.
		setOnCancelListener(new OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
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
