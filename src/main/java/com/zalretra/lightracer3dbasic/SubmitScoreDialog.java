/*
 * Asks for a player name before a score is submitted, prefilling the field from a private
 * SharedPreferences file and saving it back on every text change. Submit trims the name, shows an
 * error dialog and keeps the dialog open if ProfanityChecker flags it, and otherwise sends a
 * Message whose Bundle holds the result and name to the Handler given through setHandler, then
 * dismisses. The cancel button and the back key go through doCancel, which sends a cancel result
 * only when a handler is set, then dismisses.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class SubmitScoreDialog extends Dialog
{
    /**
     * Values stored under KEY_DIALOG_RESULT in the result Bundle; the receiving handler compares
     * against them to learn which action closed the dialog.
     */
    public static final String DIALOG_RESULT_CANCEL = "Cancel";
    public static final String DIALOG_RESULT_SUBMIT = "Submit";
    
    /**
     * Bundle keys of the result message; KEY_PLAYER_NAME is only put in for a submit result.
     */
    public static final String KEY_DIALOG_RESULT = "Result";
    public static final String KEY_PLAYER_NAME = "Player";
    
    private EditText userNameText;
    private SharedPreferences prefs;
    /**
     * Receiver of result messages; it stays null until setHandler is called.
     */
    private Handler handler;

    public SubmitScoreDialog(Context context)
    {
        super(context, R.style.LightRacerDialogTheme);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        
        // Back goes through doCancel so the handler gets a cancel result instead of the dialog
        // just closing; other keys return false without reaching the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            doCancel();
            
            handled = true;
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setCancelable(true);
        
        setContentView(R.layout.submit_score_dialog);

        TextView title = (TextView)findViewById(R.id.title);
        TextView userNameLabel = (TextView)findViewById(R.id.username_label);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
        
        userNameText = (EditText)findViewById(R.id.username_text);
         
        title.setTypeface(font);
        
        userNameLabel.setTypeface(font);
        
        prefs = getContext().getSharedPreferences("SPSubmitScore", Context.MODE_PRIVATE);
        
        // Falls back to "Player" when no name has been saved yet.
        String username = prefs.getString("SubmitUsername", "Player");
        
        userNameText.setText(username);
        
        // Each edit is written at once with commit, so the last typed name comes back next time,
        // even if the dialog is then cancelled.
        userNameText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                SharedPreferences.Editor editor = prefs.edit();
                
                editor.putString("SubmitUsername", s.toString());
                
                editor.commit();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        
        Button button = (Button)findViewById(R.id.submit_score_button);
        
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitScore();
            }
        });
        
        button.setTypeface(font);
        
        button = (Button)findViewById(R.id.cancel_button);
        
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                doCancel();
            }
        });

        button.setTypeface(font);
    }
    
    private void doCancel()
    {
        // With no handler set, cancel only dismisses.
        if (handler != null)
        {
            Message msg = new Message();

            Bundle b = new Bundle();

            b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);

            msg.setData(b);

            handler.sendMessage(msg);
        }

        dismiss();
    }
    
    private void submitScore()
    {
        // Only the submitted copy is trimmed; prefs keep the raw text, so " Ann " is stored as
        // typed but submitted as "Ann".
        String username = userNameText.getText().toString().trim();
        
        // On a flagged name nothing is sent and the dialog stays open for editing.
        if (ProfanityChecker.checkProfane(username))
            LightRacerUI.showErrorDialog(getContext(), getContext().getString(R.string.bad_language));
        else
        {
            Message msg = new Message();

            Bundle b = new Bundle();

            b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_SUBMIT);
            b.putString(KEY_PLAYER_NAME, username);

            msg.setData(b);

            handler.sendMessage(msg);

            dismiss();
        }
    }

    /**
     * Should be called before the dialog is shown so results reach the caller.
     */
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }
}
