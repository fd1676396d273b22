/*
 * Declares the sound operations the game calls. init, reInit and release bound the sound system's
 * life. The play methods take sound constants, and the stream ids that playLoopingSound returns
 * feed the stream setters and stopLoopingSound.
 */
package com.zalretra.lightracer3dbasic;

public interface SoundManager
{
	public abstract void init();
	public abstract void reInit();
	public abstract void release();
	public abstract void playSound(int sound);
	public abstract int playLoopingSound(int sound, int loopCount);
	public void stopLoopingSound(int streamId);
	public void setStreamVolume(int streamId, float volume);
	public void setStreamRate(int streamId, float rate);
	public void startMotor(Player player, int playerSpeed);
	public void stopMotor(Player player);
	public void stopLoopingSounds();
	public void updateMotorSpeed(Player p, int baseSpeed, int speedDiff);
	public abstract void setEnabled(boolean enabled);
}
