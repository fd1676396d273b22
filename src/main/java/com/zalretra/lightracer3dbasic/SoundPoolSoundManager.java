package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Plays effects through a SoundPool on the music stream; when sound is off, every method quietly
 * does nothing.
 */
public class SoundPoolSoundManager implements SoundManager
{
	private static final String TAG = "SoundPoolSoundManager";
	
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private Context context;
	private AudioManager mgr = null;
	
	private boolean enabled = true;

	// Keeps track of all of the stream IDs that correspond to looping sounds
	// that are in progress.
	private HashSet<Integer> loopingStreamIds = new HashSet<Integer>();
	
	public SoundPoolSoundManager(Context context)
	{
		this.context = context;
		mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);     
	}
	
	@Override
	public void reInit()
	{
		// Now we initialize again, since the sound system will be started again.
		init();
	}
	
	@Override
	public void init()
	{
		// Nothing is loaded when disabled or when the ringer is silent or vibrate, leaving
		// soundPool null, which the play methods check.
		if(!enabled || mgr.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			return;
		
		Log.d(TAG, "Initializing new SoundPool");
		// First release the old SoundPool, if any, to stop any sounds that are still there
		release();

		// Now set up the new one
		soundPool = new SoundPool(LightRacerConstants.SOUNDPOOL_STREAMS, AudioManager.STREAM_MUSIC, 0);
	    // A fresh map each init; keys are the sound numbers callers pass, values the SoundPool
	    // sample ids.
	    soundPoolMap = new HashMap<Integer, Integer>();
	    
	    soundPoolMap.put(LightRacerConstants.SOUND_EXPLOSION, soundPool.load(context, R.raw.explosion, 1));
	    soundPoolMap.put(LightRacerConstants.SOUND_MOTOR_LOW, soundPool.load(context, R.raw.motor_low, 10));
	    soundPoolMap.put(LightRacerConstants.SOUND_MOTOR_MED, soundPool.load(context, R.raw.motor_med, 10));
	    soundPoolMap.put(LightRacerConstants.SOUND_MOTOR_HIGH, soundPool.load(context, R.raw.motor_high, 10));
	    soundPoolMap.put(LightRacerConstants.SOUND_PATH_REMOVE, soundPool.load(context, R.raw.plane_1, 1));
	    soundPoolMap.put(LightRacerConstants.SOUND_BEGIN, soundPool.load(context, R.raw.robot_begin, 20));
	    soundPoolMap.put(LightRacerConstants.SOUND_GAME_OVER, soundPool.load(context, R.raw.robot_game_over, 20));
	    soundPoolMap.put(LightRacerConstants.SOUND_YOU_LOSE, soundPool.load(context, R.raw.robot_you_lose, 20));
	    soundPoolMap.put(LightRacerConstants.SOUND_YOU_WIN, soundPool.load(context, R.raw.robot_you_win, 20));
	    soundPoolMap.put(LightRacerConstants.SOUND_CHARGE_UP, soundPool.load(context, R.raw.charge_up,  1));
	    soundPoolMap.put(LightRacerConstants.SOUND_ZAP, soundPool.load(context, R.raw.zap, 1));
	    soundPoolMap.put(LightRacerConstants.SOUND_POWER_UP, soundPool.load(context, R.raw.power_up, 5));
	    soundPoolMap.put(LightRacerConstants.SOUND_DECIMATOR, soundPool.load(context, R.raw.decimator_sound, 1));
	    soundPoolMap.put(LightRacerConstants.SOUND_LASER, soundPool.load(context, R.raw.laser, 1));
	    soundPoolMap.put(LightRacerConstants.SOUND_TELEPORT, soundPool.load(context, R.raw.teleport, 1));
	    soundPoolMap.put(LightRacerConstants.SOUND_SHORT_EXPLOSION, soundPool.load(context, R.raw.short_explosion, 1));
	    Log.d(TAG, "SoundPool initialized");
	}
	
	@Override
	public void release()
	{
		if(soundPool != null)
		{
			Log.d(TAG, "Closing SoundPool");
			soundPool.release();
			soundPool = null;		
			Log.d(TAG, "SoundPool closed");
		}
	}
	
	@Override
	public void playSound(int sound)
	{
		if(soundPool != null)
		{
			// Play the sound at the current volume that the user has set on their
			// device
			int volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);        
			
			//  Play sound with same left and right volume, with a priority of 1, 
			//  loop == 0 (no loop), rate == 1.0 (normal play rate); returns an
			//  ID for the sound.
			Integer soundId = soundPoolMap.get(sound);
			if(soundId != null)
				soundPool.play(soundId, volume, volume, 1, 0, 1f);
		}
	}
	
	@Override
	public int playLoopingSound(int sound, int loopCount)
	{
		// -1 is returned when there is no pool, and the stop and set methods treat -1 as "no
		// stream".
		int streamId = -1;
		
		if(soundPool != null)
		{
			// Play the sound at the current volume that the user has set on their
			// device
			int volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);        
			
			//  Play sound with same left and right volume, with a priority of 1, 
			//  looping loopCount times, rate == 1.0 (normal play rate); returns an
			//  ID for the sound.
			streamId = soundPool.play(soundPoolMap.get(sound), volume, volume, 1, loopCount, 1f);
			loopingStreamIds.add(streamId);
		}
		
		return streamId;
	}
	
	@Override
	public void setStreamRate(int streamId, float rate)
	{
		// A stream id can outlive the pool when sound is switched off during a game.
		if(soundPool != null && streamId != -1)
		{
			// Rates outside the open range 0.5 to 1.5 are ignored, not clamped.
			if(rate > 0.5 && rate < 1.5)
			{
				soundPool.setRate(streamId, rate);
			}
		}
	}
	
	@Override
	public void setStreamVolume(int streamId, float volume)
	{
		if(soundPool != null && streamId != -1)
		{
			// volume is a 0..1 fraction, as SoundPool takes it; the music stream volume that the
			// user has set on their device applies on top of it.
			soundPool.setVolume(streamId, volume, volume);
		}
	}
	
	@Override
	public void stopLoopingSound(int streamId)
	{
		if(soundPool != null && streamId != -1)
		{
			// Looping is turned off and the volume zeroed rather than stopping the stream
			// outright.
			soundPool.setLoop(streamId, 0);
			soundPool.setVolume(streamId, 0, 0);
			loopingStreamIds.remove(streamId);
		}
	}
	
	@Override
	public void startMotor(Player p, int motorSpeed)
	{
		Log.d(TAG, "Starting motor for player " + p.number);
		
		if(soundPool != null)
		{
			int id = LightRacerConstants.SOUND_MOTOR_LOW;
			
			// Speeds below 6 use the low motor sample, 6 to 10 medium, 11 and up high.
			if(motorSpeed < 6)
			{
				id = LightRacerConstants.SOUND_MOTOR_LOW;
			}
			else if(motorSpeed < 11)
			{
				id = LightRacerConstants.SOUND_MOTOR_MED;
			}
			else
			{
				id = LightRacerConstants.SOUND_MOTOR_HIGH;
			}
			
			
			int volume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);        

			// Maps speed onto 1..5 within each band, e.g. 7 gives 2, so the rate is 0.5 + 0.1 * 2
			// = 0.7.
			int speed = (motorSpeed - 1) % 5 + 1;
			// Loop -1 repeats forever, until stopMotor or stopLoopingSounds ends it.
			int stream = soundPool.play(soundPoolMap.get(id), volume, volume, 1, -1, (float)0.5 + (float)0.1 * (float)speed);
			p.motorSoundStreamId = stream;
			loopingStreamIds.add(stream);
		}
	}
	
	@Override
	public void stopMotor(Player p)
	{
		if(soundPool != null)
		{
			int stream = p.motorSoundStreamId;
			
			if(stream != -1)
			{
				soundPool.setLoop(stream, 0);
				soundPool.setVolume(stream, 0, 0);
				loopingStreamIds.remove(stream);
				p.motorSoundStreamId = -1;
			}			
		}
	}
	
	@Override
	public void stopLoopingSounds()
	{
		// Copy the looping stream ids out to a temp array, so that we don't
		// have concurrency issues
		ArrayList<Integer> streamIds = new ArrayList<Integer>(loopingStreamIds);
		for(int i=0; i<streamIds.size(); i++)
			stopLoopingSound(streamIds.get(i));
		
		loopingStreamIds.clear();
	}
	
	@Override
	public void updateMotorSpeed(Player p, int baseSpeed, int speedDiff)
	{
		if(soundPool != null)
		{
			int speed = (baseSpeed - 1) % 5 + 1;
			// speedDiff adds hundredths, e.g. base 3 with diff 20 gives 0.5 + 0.3 + 0.2 = 1.0.
			float rate = (float)0.5 + (float)0.1 * (float)speed + (float)speedDiff / 100f;
			// Only the upper bound is checked; a negative speedDiff can push the rate below 0.5.
			if(rate < 1.5f)
				soundPool.setRate(p.motorSoundStreamId, rate);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
