/*
 * Implements SoundManager with one SoundPool, built by init and thrown away by release.
 * SOUND_RESOURCES maps each SOUND_* id to a raw resource, and init loads these into soundIds so
 * play can find the pool's sample id. All playing goes through play, which returns -1 instead of
 * the pool's 0, and every stream call ignores -1 and does nothing once the pool is released. Motor
 * calls pick one of three motor sounds by speed band and set its rate from the speed within the
 * band and the wind-up.
 */
package net.rbgrn.lightracer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * SoundManager on a SoundPool holding the raw sounds of the game.
 */
public class SoundPoolSoundManager implements SoundManager {
	/* raw resource of each SOUND_* id (0 for unused ids) */
	private static final int[] SOUND_RESOURCES = new int[20];
	static {
		// Every SOUND_* id must be below 20 to fit; ids left out keep resource 0 and are never
		// loaded.
		SOUND_RESOURCES[LightRacerConstants.SOUND_EXPLOSION] = R.raw.explosion;
		SOUND_RESOURCES[LightRacerConstants.SOUND_MOTOR_LOW] = R.raw.motor_low;
		SOUND_RESOURCES[LightRacerConstants.SOUND_MOTOR_MED] = R.raw.motor_med;
		SOUND_RESOURCES[LightRacerConstants.SOUND_MOTOR_HIGH] = R.raw.motor_high;
		SOUND_RESOURCES[LightRacerConstants.SOUND_PATH_REMOVE] = R.raw.plane_1;
		SOUND_RESOURCES[LightRacerConstants.SOUND_YOU_WIN] = R.raw.robot_you_win;
		SOUND_RESOURCES[LightRacerConstants.SOUND_YOU_LOSE] = R.raw.robot_you_lose;
		SOUND_RESOURCES[LightRacerConstants.SOUND_BEGIN] = R.raw.robot_begin;
		SOUND_RESOURCES[LightRacerConstants.SOUND_GAME_OVER] = R.raw.robot_game_over;
		SOUND_RESOURCES[LightRacerConstants.SOUND_CHARGE_UP] = R.raw.charge_up;
		SOUND_RESOURCES[LightRacerConstants.SOUND_ZAP] = R.raw.zap;
		SOUND_RESOURCES[LightRacerConstants.SOUND_POWER_UP] = R.raw.power_up;
		SOUND_RESOURCES[LightRacerConstants.SOUND_DECIMATOR] = R.raw.decimator;
		SOUND_RESOURCES[LightRacerConstants.SOUND_LASER] = R.raw.laser;
		SOUND_RESOURCES[LightRacerConstants.SOUND_TELEPORT] = R.raw.teleport;
		SOUND_RESOURCES[LightRacerConstants.SOUND_SHORT_EXPLOSION] = R.raw.short_explosion;
	}

	/* speeds 1 to 5 use the low motor, 6 to 10 the medium one and 11 to 15 the high one */
	private static final int MOTOR_SPEEDS_PER_SOUND = 5;

	private Context context;
	private boolean enabled = true;
	private SoundPool soundPool;
	/* SoundPool sample id of each SOUND_* id */
	private int[] soundIds = new int[SOUND_RESOURCES.length];

	public SoundPoolSoundManager(Context context) {
		this.context = context;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void init() {
		// Does nothing when the sounds are already loaded, so repeated init calls don't load
		// twice; reInit releases first to force a reload.
		if (!enabled || soundPool != null || context == null) {
			return;
		}
		SoundPool pool = new SoundPool.Builder()
				.setMaxStreams(LightRacerConstants.SOUNDPOOL_STREAMS)
				.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build())
				.build();
		for (int i = 0; i < SOUND_RESOURCES.length; i++) {
			if (SOUND_RESOURCES[i] != 0) {
				// SoundPool loads samples in the background; a play before a sample is ready
				// returns 0, which play turns into -1.
				soundIds[i] = pool.load(context, SOUND_RESOURCES[i], 1);
			}
		}
		// The pool is published only after all loads have been queued.
		soundPool = pool;
	}

	@Override
	public void reInit() {
		release();
		init();
	}

	@Override
	public void release() {
		SoundPool pool = soundPool;
		// The field is cleared before release, so play and the stream calls find no pool and
		// return early instead of using a released one.
		soundPool = null;
		if (pool != null) {
			pool.release();
		}
	}

	@Override
	public void playSound(int sound) {
		play(sound, 0, 1.0f);
	}

	@Override
	public int playLoopingSound(int sound, int loop) {
		return play(sound, loop, 1.0f);
	}

	/**
	 * @return the stream id, or -1 if nothing plays
	 */
	private int play(int sound, int loop, float rate) {
		SoundPool pool = soundPool;
		if (!enabled || pool == null) {
			return -1;
		}
		// Both channels play at full volume with priority 1; loop -1 repeats endlessly and 0 plays
		// once.
		int streamId = pool.play(soundIds[sound], 1.0f, 1.0f, 1, loop, rate);
		return streamId == 0 ? -1 : streamId;
	}

	@Override
	public void stopLoopingSound(int streamId) {
		SoundPool pool = soundPool;
		if (pool != null && streamId != -1) {
			pool.stop(streamId);
		}
	}

	@Override
	public void setStreamRate(int streamId, float rate) {
		SoundPool pool = soundPool;
		if (pool != null && streamId != -1) {
			pool.setRate(streamId, rate);
		}
	}

	@Override
	public void setStreamVolume(int streamId, float volume) {
		SoundPool pool = soundPool;
		if (pool != null && streamId != -1) {
			pool.setVolume(streamId, volume, volume);
		}
	}

	@Override
	public void startMotor(Player player, int speed) {
		// Any running motor is stopped first, so each player has at most one motor stream.
		if (player.motorSoundStreamId != -1) {
			stopMotor(player);
		}
		// The motor loops endlessly and starts at the MOTOR_SPEED_DEFAULT wind-up.
		player.motorSoundStreamId = play(getMotorSound(speed), -1,
				getMotorRate(speed, LightRacerConstants.MOTOR_SPEED_DEFAULT));
	}

	@Override
	public void stopMotor(Player player) {
		stopLoopingSound(player.motorSoundStreamId);
		player.motorSoundStreamId = -1;
	}

	@Override
	public void updateMotorSpeed(Player player, int speed, int motorSpeed) {
		// For a player with no motor stream (-1), setStreamRate does nothing.
		setStreamRate(player.motorSoundStreamId, getMotorRate(speed, motorSpeed));
	}

	private static int getMotorSound(int speed) {
		// Example: speed 7 is above 5 but not above 10, so the medium motor plays.
		if (speed <= MOTOR_SPEEDS_PER_SOUND) {
			return LightRacerConstants.SOUND_MOTOR_LOW;
		} else if (speed <= MOTOR_SPEEDS_PER_SOUND * 2) {
			return LightRacerConstants.SOUND_MOTOR_MED;
		}
		return LightRacerConstants.SOUND_MOTOR_HIGH;
	}

	/**
	 * The motor's rate: BASE_MOTOR_RATE, plus MOTOR_LEVEL_MULTIPLIER for each speed step within
	 * its motor sound, plus up to 0.5 as the motor winds up to MOTOR_SPEED_MAX.
	 */
	private static float getMotorRate(int speed, int motorSpeed) {
		// The level restarts in each band, so pitch rises within a band and drops when the next
		// sound takes over: speed 5 gives level 4, speed 6 level 0, speed 7 level 1, and speeds
		// below 1 give level 0. 0.5f times motorSpeed is already a float before the division, so
		// the wind-up adds 0 to 0.5 without integer truncation.
		int level = Math.max(0, speed - 1) % MOTOR_SPEEDS_PER_SOUND;
		return LightRacerConstants.BASE_MOTOR_RATE
				+ level * LightRacerConstants.MOTOR_LEVEL_MULTIPLIER
				+ 0.5f * motorSpeed / LightRacerConstants.MOTOR_SPEED_MAX;
	}
}
