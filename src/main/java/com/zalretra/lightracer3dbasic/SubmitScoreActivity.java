/*
 * Runs a fullscreen, title-less activity whose only content is a dialog for submitting a speed
 * trial score passed in the launching Intent. When the dialog's handler reports Submit, the
 * entered name is sent with endSpeed and endScore through OnlineGateway, and a second Handler
 * shows the upload outcome as a toast. The activity finishes after any dialog result. AppStatsMgr
 * is started in onStart and stopped in onStop.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalretra.lightracer3dbasic.leaderboard.OnlineGateway;

/**
 * This activity collects the player's name and then submits the score
 * to the server.
 */
public class SubmitScoreActivity extends Activity 
{
	private static final int DIALOG_SUBMIT_SCORE = 0;
	public static final String INTENT_EXTRA_END_SPEED = "EndSpeed";
	public static final String INTENT_EXTRA_END_SCORE = "EndScore";
	private int endSpeed = 0;
	private int endScore = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Hide the title and make the activity fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// A missing extra leaves the speed or the score at 0.
		endSpeed = getIntent().getIntExtra(INTENT_EXTRA_END_SPEED, 0);
		endScore = getIntent().getIntExtra(INTENT_EXTRA_END_SCORE, 0);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		AppStatsMgr.start(this);
		// onCreateDialog runs only the first time this id is shown. Later onStart calls redisplay
		// the same dialog.
		showDialog(DIALOG_SUBMIT_SCORE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		
		if(id == DIALOG_SUBMIT_SCORE)
		{
			SubmitScoreDialog sd = new SubmitScoreDialog(this);
			sd.setHandler(new Handler()
			{
				@Override
				public void handleMessage(Message msg) 
				{
					// The message must carry a Result string, since equals is called on it
					// directly. Any value other than Submit skips the upload.
					if(msg.getData().getString("Result").equals("Submit"))
					{
						String name = msg.getData().getString("Player");
						
						// Send the data to the server
						Toast.makeText(SubmitScoreActivity.this, R.string.submitting_score, Toast.LENGTH_SHORT).show();
						OnlineGateway gw = new OnlineGateway(SubmitScoreActivity.this);
						gw.submitSpeedTrialScore(name, endSpeed, endScore, new Handler()
						{
							@Override
							public void handleMessage(Message message) 
							{
								// The upload reports failure by putting an Exception under this
								// key, and a null value counts as success.
								Exception e = (Exception) message.getData().getSerializable("Exception");
								if(e != null)				
									Toast.makeText(SubmitScoreActivity.this, R.string.error_submitting_score, Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(SubmitScoreActivity.this, R.string.score_submitted, Toast.LENGTH_SHORT).show();									
							}
						});

					}
					
					// Just close this activity
					finish();
				}
			});
			
			d = sd;
		}
		
		return d;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		AppStatsMgr.stop(this);
	}

}
