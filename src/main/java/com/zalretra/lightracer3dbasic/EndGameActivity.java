/*
 * Shows the end-of-game summary, reading difficulty, lives left and score from the launching
 * intent. It lets the player send that score online through a name dialog. The dialog's handler
 * starts the submission and disables the button at once, and the gateway's reply handler shows a
 * toast, re-enabling the button only on failure. scoreSubmitted is carried across configuration
 * changes in a retained Bundle, so a recreated screen keeps the button disabled. continueMusic
 * lets the settings screen open without pausing the shared music.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretra.lightracer3dbasic.leaderboard.OnlineGateway;

public class EndGameActivity extends Activity {

    /**
     * Key in the Bundle that onRetainNonConfigurationInstance returns and onCreate reads back.
     */
    private static final String CONFIG_SCORE_SUBMITTED = "ScoreSubmitted";
    
    private static final int MENU_SETTINGS = 0;

    private static final int DIALOG_SUBMIT_SCORE = 0;

    /**
     * Intent extras; when missing, both onCreate and the submit handler fall back to difficulty 0,
     * 3 lives and score 0.
     */
    public static final String INTENT_EXTRA_KEY_DIFFICULTY = "Difficulty";
    public static final String INTENT_EXTRA_KEY_LIVES = "Lives";

    public static final String INTENT_EXTRA_KEY_SCORE = "Score";
    
    /**
     * Set as soon as a submission starts, before any reply, and cleared again if the reply carries
     * an exception.
     */
    private boolean scoreSubmitted;
    private Button submitScoreButton;
    private OnlineGateway gw;
    /**
     * True only between choosing settings and the next onResume, so onPause leaves the music
     * playing.
     */
    private boolean continueMusic = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SETTINGS, 1, R.string.settings).setIcon(R.drawable.ico_settings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        if (item.getItemId() == MENU_SETTINGS) {
            // Set before starting the activity, because onPause runs as the settings screen opens.
            continueMusic = true;
            startActivity(new Intent(this, LightRacerPreferencesActivity.class));
            retVal = true;
        }

        return retVal;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        SubmitScoreDialog sd = null;
        
        if (id == DIALOG_SUBMIT_SCORE) {
            sd = new SubmitScoreDialog(this);
            sd.setHandler(new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // Any result other than "Submit" leaves the screen unchanged.
                    if (msg.getData().getString("Result").equals("Submit")) {
                        String name = msg.getData().getString("Player");
                        
                        Toast.makeText(EndGameActivity.this, 
                                R.string.submitting_score, 
                                Toast.LENGTH_SHORT).show();
                        
                        // Each submission gets a new gateway; the field keeps the latest one so
                        // onDestroy can release it.
                        gw = new OnlineGateway(EndGameActivity.this);

                        Intent intent = getIntent();

                        int difficulty = intent.getIntExtra(INTENT_EXTRA_KEY_DIFFICULTY, 0);
                        int livesRemaining = intent.getIntExtra(INTENT_EXTRA_KEY_LIVES, 3);
                        int finalScore  = intent.getIntExtra(INTENT_EXTRA_KEY_SCORE, 0);

                        gw.submitSoloScore(
                                name,
                                difficulty,
                                livesRemaining,
                                finalScore,
                                new Handler() {

                                    @Override
                                    public void handleMessage(Message msg) {
                                        // The reply carries a serialized "Exception"; null means
                                        // the score was accepted.
                                        Exception e = (Exception) msg.getData().getSerializable("Exception");
                                        
                                        if (e != null) {
                                            Toast.makeText(EndGameActivity.this, 
                                                    R.string.error_submitting_score,
                                                    Toast.LENGTH_SHORT).show();
                                            
                                            // Clearing the flag and re-enabling the button lets
                                            // the player retry.
                                            scoreSubmitted = false;
                                            if (submitScoreButton != null) {
                                                submitScoreButton.setEnabled(true);
                                            }
                                        } else {
                                            Toast.makeText(EndGameActivity.this, 
                                                    R.string.score_submitted,
                                                    Toast.LENGTH_SHORT).show();
                                            
                                        }
                                    }
                                }
                                );
                        
                        // These run right after submitSoloScore returns, before any reply, so the
                        // button stays disabled while waiting.
                        scoreSubmitted = true;
                        submitScoreButton.setEnabled(false);
                    } 
                }
            });
        }
        
        return sd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_game);
        
        Intent intent = getIntent();

        int difficulty = intent.getIntExtra(INTENT_EXTRA_KEY_DIFFICULTY, 0);
        int livesRemaining = intent.getIntExtra(INTENT_EXTRA_KEY_LIVES, 3);
        int finalScore  = intent.getIntExtra(INTENT_EXTRA_KEY_SCORE, 0);
        
        TextView congratulations = (TextView)findViewById(R.id.congrats);
        
        TextView difficultyCompletedLabel = (TextView)findViewById(R.id.difficulty_completed_label);
        TextView difficultyCompletedText = (TextView)findViewById(R.id.difficulty_completed);
        
        TextView livesRemainingLabel = (TextView)findViewById(R.id.lives_remaining_label);
        TextView livesRemainingText = (TextView)findViewById(R.id.lives_remaining);
        
        TextView pointsScoredLabel = (TextView)findViewById(R.id.final_score_label);
        TextView pointsScoredText = (TextView)findViewById(R.id.final_score);
        
        submitScoreButton = (Button)findViewById(R.id.submit_score_button);
        submitScoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_SUBMIT_SCORE);
            }
        });
        
        Button returnToMenuButton = (Button)findViewById(R.id.back_to_menu_button);
        returnToMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        
        submitScoreButton.setTypeface(digital);
        returnToMenuButton.setTypeface(digital);
        
        congratulations.setTypeface(digital);
        difficultyCompletedLabel.setTypeface(digital);
        livesRemainingLabel.setTypeface(digital);
        pointsScoredLabel.setTypeface(digital);
        
        difficultyCompletedText.setTypeface(digital);
        livesRemainingText.setTypeface(digital);
        pointsScoredText.setTypeface(digital);
        
        final String difficultyString;
        
        // Any other difficulty leaves the field blank.
        if (difficulty == LightRacerConstants.DIFFICULTY_EASY) {
            difficultyString = getString(R.string.easy);
        } else if (difficulty == LightRacerConstants.DIFFICULTY_MEDIUM) {
            difficultyString = getString(R.string.medium);
        } else if (difficulty == LightRacerConstants.DIFFICULTY_HARD) {
            difficultyString = getString(R.string.hard);
        } else {
            difficultyString = null;
        }
        
        difficultyCompletedText.setText(difficultyString);
        livesRemainingText.setText(Integer.toString(livesRemaining));
        pointsScoredText.setText(Integer.toString(finalScore));

        // Non-null only when the activity is recreated after a configuration change; on first
        // launch the flag stays false.
        Bundle b = (Bundle) getLastNonConfigurationInstance();

        if (b != null) {
            if (b.getBoolean(CONFIG_SCORE_SUBMITTED)) {
                scoreSubmitted = true;
            }
        }

        if (scoreSubmitted) {
            submitScoreButton.setEnabled(false);
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Saves only the submitted flag; the displayed values are read from the intent again.
        Bundle b = new Bundle();
        b.putBoolean(CONFIG_SCORE_SUBMITTED, scoreSubmitted);
        return b;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Music pauses on every other exit from the screen.
        if (!continueMusic) {
            MusicManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so a later pause that is not from settings pauses the music.
        continueMusic = false;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Music restarts only when the preference is on, and it defaults to on.
        boolean isMusicEnabled = settings.getBoolean(getString(R.string.key_pref_music), true);
        
        if (isMusicEnabled) {
            MusicManager.start(this, 2, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The gateway is released first, so a submit reply arriving later is not sent to the
        // handlers that use the button. A reply already queued still runs and finds it null.
        if (gw != null) {
            gw.release();
        }
        submitScoreButton = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop call in onStop.
        AppStatsMgr.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppStatsMgr.stop(this);
    }
}
