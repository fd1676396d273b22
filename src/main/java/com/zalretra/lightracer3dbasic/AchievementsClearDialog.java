/*
 * Asks the user to confirm clearing achievements and reports the answer to the Handler given by
 * setHandler. Yes and No each put their result string in a Bundle under KEY_DIALOG_RESULT, send it
 * as a Message, then dismiss the dialog. Cancelling, such as with the back key, sends
 * DIALOG_RESULT_CANCEL instead. setHandler must be called before the dialog can be answered,
 * because every path calls handler.sendMessage.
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

public class AchievementsClearDialog extends Dialog {
	/**
	 * Bundle key under which the result string travels; receivers compare it against the
	 * DIALOG_RESULT constants.
	 */
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	public static final String DIALOG_RESULT_YES = "Yes";
	public static final String DIALOG_RESULT_NO = "No";

	private Handler handler;

	public AchievementsClearDialog(Context context) {
         super(context, R.style.LightRacerDialogTheme);  
 	}
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Cancelable, so the back key triggers the cancel listener below and reports Cancel.
        setCancelable(true);
        setContentView(R.layout.achievements_clear_dialog);

        Button yesButton = (Button) findViewById(R.id.yes_button);
        // add a click listener to the button
        yesButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View arg0) {
                      Message m = new Message();
                      Bundle b = new Bundle();
                      b.putString(KEY_DIALOG_RESULT, 
                                       DIALOG_RESULT_YES);
                      m.setData(b);
                      handler.sendMessage(m);
                      // dismiss does not invoke the cancel listener, so each button press sends
                      // exactly one message.
                      dismiss();
           }
        });

        Button noButton = (Button) findViewById(R.id.no_button);
        // add a click listener to the button
        noButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View arg0) {
                      Message m = new Message();
                      Bundle b = new Bundle();
                      b.putString(KEY_DIALOG_RESULT, 
                                       DIALOG_RESULT_NO);
                      m.setData(b);
                      handler.sendMessage(m);
                      dismiss();
           }
        });
        
      Typeface digital = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
      yesButton.setTypeface(digital);
      noButton.setTypeface(digital);

      TextView title = (TextView)findViewById(R.id.clear_achievements_dialog_assurance);
      title.setTypeface(digital);
      
      // Covers closing the dialog without either button, so the receiver still gets a reply.
      setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface arg0) {
				Message m = new Message();
	            Bundle b = new Bundle();
	            b.putString(KEY_DIALOG_RESULT, 
	                             DIALOG_RESULT_CANCEL);
	            m.setData(b);
	            handler.sendMessage(m);
			}
      });
	}
	
	/**
	 * Must be set before the dialog can be answered; the latest handler replaces any earlier one.
	 */
	public void setHandler(Handler h) {
		handler = h;
	}

}
