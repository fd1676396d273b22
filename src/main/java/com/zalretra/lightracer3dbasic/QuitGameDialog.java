/*
 * Shows a cancelable quit prompt and reports the user's choice as a Message sent to a
 * caller-supplied Handler, with the result string stored in the message's Bundle under
 * KEY_DIALOG_RESULT. The Yes and No buttons each send their result and then dismiss the dialog,
 * while cancelling sends Cancel through the cancel listener. The handler field is shared by all
 * three listeners, so setHandler has to be called before the user can act.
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

public class QuitGameDialog extends Dialog {
    private Handler handler;

    /**
     * Key under which every sent Bundle holds one of the three result strings below; receivers
     * compare against these constants.
     */
    public static final String KEY_DIALOG_RESULT = "Result";
    public static final String DIALOG_RESULT_CANCEL = "Cancel";
    public static final String DIALOG_RESULT_NO = "No";
    public static final String DIALOG_RESULT_YES = "Yes";

    public QuitGameDialog(Context context) {
        super(context, R.style.LightRacerDialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With this set, the back key calls cancel(), which runs the cancel listener registered at
        // the end of onCreate and sends Cancel.
        setCancelable(true);

        setContentView(R.layout.quit_game_dialog);

        Button yesButton = (Button) findViewById(R.id.yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message m = new Message();
                Bundle b = new Bundle();
                b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_YES);
                m.setData(b);

                handler.sendMessage(m);
                // dismiss() does not run the cancel listener, so a button press sends only its own
                // result, never a second Cancel message.
                dismiss();
            }
        });

        Button noButton = (Button) findViewById(R.id.no_button);
        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Message m = new Message();
                Bundle b = new Bundle();
                b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_NO);
                m.setData(b);

                handler.sendMessage(m);
                dismiss();
            }
        });

        // Loads the font once per onCreate and shares the same Typeface between both buttons and
        // the title.
        Typeface digital = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
        yesButton.setTypeface(digital);
        noButton.setTypeface(digital);

        TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(digital);

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                Message m = new Message();
                Bundle b = new Bundle();
                b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
                m.setData(b);

                handler.sendMessage(m);
            }
        });
    }

    /**
     * The handler must be set before any button press or cancel, because the listeners use it
     * without a null check.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
