/*
 * Declares the sound operations the game calls, apart from how sounds are played. Callers call
 * init before playing, keep the stream ids that the looping calls return, and pass them back to
 * change rate or volume or to stop them. Motor calls do the same for each Player through its
 * motorSoundStreamId.
 */
package net.rbgrn.lightracer;

/**
 * Plays the game's sounds, named by the SOUND_* ids of LightRacerConstants. Looping sounds return
 * a stream id (-1 when nothing plays) that the caller keeps to change or stop the loop. Each racer
 * has a motor sound whose pitch follows its speed; its stream id is kept in
 * Player.motorSoundStreamId.
 */
public interface SoundManager {
	/**
	 * Turns sound on or off. While off nothing plays; init does nothing.
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Loads the sounds, if enabled and not loaded.
	 */
	public void init();

	/**
	 * Stops everything and loads the sounds again, for a new level.
	 */
	public void reInit();

	/**
	 * Stops everything and frees the sounds.
	 */
	public void release();

	/**
	 * Plays a sound once.
	 */
	public void playSound(int sound);

	/**
	 * Plays a sound repeatedly.
	 * 
	 * @param sound
	 *            the SOUND_* id
	 * @param loop
	 *            number of repeats, -1 for endless
	 * @return the stream id, or -1 if nothing plays
	 */
	public int playLoopingSound(int sound, int loop);

	/**
	 * Stops a loop by the stream id that playLoopingSound returned.
	 */
	public void stopLoopingSound(int streamId);

	/**
	 * Sets the playback rate of a stream (0.5 to 2.0; 1.0 is normal).
	 */
	public void setStreamRate(int streamId, float rate);

	/**
	 * Sets the volume of a stream (0.0 to 1.0).
	 */
	public void setStreamVolume(int streamId, float volume);

	/**
	 * Starts a player's motor sound for its speed (1 to 15).
	 */
	public void startMotor(Player player, int speed);

	/**
	 * Stops the player's motor sound that startMotor began.
	 */
	public void stopMotor(Player player);

	/**
	 * Raises the pitch of a running motor as it winds up after a start or turn.
	 * 
	 * @param motorSpeed
	 *            0 to LightRacerConstants.MOTOR_SPEED_MAX
	 */
	public void updateMotorSpeed(Player player, int speed, int motorSpeed);
}
