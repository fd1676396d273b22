/*
 * Shows a cancelable, themed dialog for choosing a classic solo game against one or two CPU
 * players. The choice goes back through a Handler, which setHandler must supply before the dialog
 * can be used. Each button puts its result string under KEY_DIALOG_RESULT in a Message bundle,
 * sends it and dismisses the dialog. Cancelling sends DIALOG_RESULT_CANCEL.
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

public class SoloClassicDialog extends Dialog {
	
	/**
	 * The key and cancel value are the same strings as in the other solo dialogs, so one handler
	 * can read the result of any of them the same way.
	 */
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	public static final String DIALOG_RESULT_VS_1_CPU= "Vs1CPU";
	public static final String DIALOG_RESULT_VS_2_CPU = "Vs2CPU";
	
	private Handler handler;

	public SoloClassicDialog(Context context) {
		super(context, R.style.LightRacerDialogTheme);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setCancelable(true);		

		setContentView(R.layout.solo_classic_game_dialog);		

        Button vs1CpuButton = (Button)findViewById(R.id.vs_1_cpu_button);
        vs1CpuButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_VS_1_CPU);
				m.setData(b);
				// The message is sent before dismiss(). Dismissing does not run the cancel
				// listener, so only this result reaches the handler.
				handler.sendMessage(m);
				dismiss();
			}
		});

        Button vs2CpuButton = (Button)findViewById(R.id.vs_2_cpu_button);
        vs2CpuButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_VS_2_CPU);
				m.setData(b);
				handler.sendMessage(m);
				dismiss();
			}
		});
        
        // The layout must contain every id looked up below, since each view is styled without a
        // null check.
        Typeface digital = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
        vs1CpuButton.setTypeface(digital);
        vs2CpuButton.setTypeface(digital);
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setTypeface(digital);

        TextView classicModeDesc = (TextView)findViewById(R.id.classic_mode_desc_text);
        classicModeDesc.setTypeface(digital);
        
        TextView selectDifficultyLabel = (TextView)findViewById(R.id.select_difficulty_label);
        selectDifficultyLabel.setTypeface(digital);

        
        // If they cancel, send a cancel message to the handler
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0) {
				// Runs only when the dialog is cancelled rather than dismissed, so the handler
				// learns the dialog closed without a choice.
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
