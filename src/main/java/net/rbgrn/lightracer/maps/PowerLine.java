/*
 * A straight energy barrier between two end emitters that cycles through a timed state machine
 * driven by update(LightRacerWorld): no action, an idle wait, charging, then zapping with an
 * animated lightning bolt, then back to no action. While not zapping only the two emitter squares
 * at the ends block. While zapping, point collision and getBounds cover the full length of the
 * line. The charge sound plays on entering charging and a looping zap sound on entering zapping;
 * the loop is stopped when zapping ends or the game leaves the running state. The whole state,
 * timers and animation frame included, is written to and read from a fixed-order network record.
 */
package net.rbgrn.lightracer.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import net.rbgrn.lightracer.Collisions;
import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

public class PowerLine extends MapObject {
	
	/**
	 * Durations are counted down by world.tickDelta in update; the interval and zap times are
	 * drawn at random between their MIN and MAX values.
	 */
	private static final int CHARGE_TIME = 1000;
	private static final int MIN_ZAP_TIME = 1000;
	private static final int MAX_ZAP_TIME = 2000;
	private static final int MIN_ZAP_INTERVAL = 2000;
	private static final int MAX_ZAP_INTERVAL = 4000;
	/**
	 * Side of the square emitter area at each end of the line, and the thickness of every bounds
	 * rect.
	 */
	public static final int MIN_BOUNDS = 30;
	private static final int HALF_MIN_BOUNDS = MIN_BOUNDS / 2;
	private static final byte LIGHTNING_ANIMATION_DELAY = 100;
	
	static final int DATA_LENGTH = 15;

	private Rect[] normalBounds;
	private Rect[] zappingBounds;
	private boolean isVertical;
	private int lightningHalfWidth;
	private int lightningHalfHeight;
	private float lightningScale;
	private boolean reverseOrientation;
	/**
	 * Index into gameRes.lightningFrames; -1 means no frame is chosen, so drawLightning draws
	 * nothing.
	 */
	private byte lightningFrame = -1;
	private byte lightningFrameAdvance = 0;
	private GameResources gameRes;
	private Matrix reusableMatrix;
	/**
	 * Countdown to the next state change; its largest value, below 4000, fits in a short.
	 */
	private short nextActionTimeLeft = 0;
	private short size;
	/**
	 * Current state, one of the ACTION_ values below; PowerBox reads it to choose its draw passes.
	 */
	byte action;
	static byte ACTION_NONE = 0;
	static byte ACTION_IDLE = 1;
	static byte ACTION_CHARGING = 2;
	static byte ACTION_ZAPPING = 3;
	/**
	 * Stream id of the looping zap sound, or -1 when none is playing.
	 */
	public int zapSoundStreamId = -1;
	private NetworkObjectData netData;

	public PowerLine(int id) {
		this.id = id;
	}

	public PowerLine(int x, int y, int size, boolean isVertical,
			boolean reverseOrientation, GameResources gameRes) {

		// initialize
		this.id = ++nextId;
		this.x = (short) x;
		this.y = (short) y;
		this.size = (short) size;
		this.isVertical = isVertical;
		this.reverseOrientation = reverseOrientation;
		// initialize does not use world, so null is passed.
		initialize(gameRes, null);

	}

	public void initialize(GameResources gameRes, LightRacerWorld world) {
		this.gameRes = gameRes;
		this.lightningHalfWidth = gameRes.lightningFrames[0].getWidth() / 2;
		this.lightningHalfHeight = gameRes.lightningFrames[0].getHeight() / 2;

		// Stretches the lightning frame so its height spans from the center of one emitter to the
		// center of the other, size minus MIN_BOUNDS. For size 130 and a 50-pixel-tall frame the
		// scale is 100 / 50 = 2.0.
		this.lightningScale = (float) (size - PowerLine.MIN_BOUNDS)
				/ (PowerLine.this.lightningHalfHeight * 2);
		this.action = ACTION_NONE;
		initBounds();
		this.reusableMatrix = new Matrix();
		this.isInitialized = true;
	}

	/**
	 * Example: a vertical line at (100,200) with size 130 gets emitter rects (85,135,115,165) and
	 * (85,235,115,265) and the zapping rect (85,135,115,265), each 30 wide.
	 */
	private void initBounds() {
		int halfSize = size / 2;
		int x = this.x;
		int y = this.y;
		int b = MIN_BOUNDS / 2;

		normalBounds = new Rect[2];
		if (isVertical) {
			normalBounds[0] = new Rect(x - b, y - halfSize, x + b, y - halfSize
					+ MIN_BOUNDS);
			normalBounds[1] = new Rect(x - b, y + halfSize - MIN_BOUNDS, x + b,
					y + halfSize);
		} else {
			normalBounds[0] = new Rect(x - halfSize, y - b, x - halfSize
					+ MIN_BOUNDS, y + b);
			normalBounds[1] = new Rect(x + halfSize - MIN_BOUNDS, y - b, x
					+ halfSize, y + b);
		}
		zappingBounds = new Rect[1];
		if (isVertical) {
			zappingBounds[0] = new Rect(x - b, y - halfSize, x + b, y + halfSize);
		} else {
			zappingBounds[0] = new Rect(x - halfSize, y - b, x + halfSize, y + b);
		}
	}

	/**
	 * Tests only the current point, not the path from the last point. While zapping, the whole
	 * line's rect counts. Otherwise the point must fall in one of the two emitter squares, checked
	 * top or left first.
	 */
	public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
		int halfBounds = MIN_BOUNDS / 2;
		int halfSize = size / 2;
		int x = this.x;
		int y = this.y;

		if (this.action == ACTION_ZAPPING) {
			if (isVertical) {
				return Collisions.isPointInRect(curX, curY, x - halfBounds,
						y - halfSize, x + halfBounds, y + halfSize);
			} else {
				return Collisions.isPointInRect(curX, curY, x - halfSize, y
						- halfBounds, x + halfSize, y + halfBounds);
			}
		} else {
			if (isVertical) {
				if (!Collisions.isPointInRect(curX, curY, x - halfBounds, y
						- halfSize, x + halfBounds, y - halfSize
						+ MIN_BOUNDS)) {
					return Collisions.isPointInRect(curX, curY, x - halfBounds,
							y + halfSize - MIN_BOUNDS, x + halfBounds, y
							+ halfSize);
				} else {
					return true;
				}
			} else {
				if (!Collisions.isPointInRect(curX, curY, x - halfSize, y
						- halfBounds, x - halfSize + MIN_BOUNDS, y
						+ halfBounds)) {
					return Collisions.isPointInRect(curX, curY, x + halfSize
							- MIN_BOUNDS, y - halfBounds, x + halfSize, y
							+ halfBounds);
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * Unlike checkCollision, this ignores the action and always tests only the two emitter
	 * squares.
	 */
	public boolean checkRectCollision(int left, int top, int right, int bottom) {
		int halfBounds = MIN_BOUNDS / 2;
		int halfSize = size / 2;
		int x = this.x;
		int y = this.y;

		if (isVertical) {
			if (!Collisions.areRectsIntersecting(left, top, right, bottom, x
					- halfBounds, y - halfSize, x + halfBounds, y - halfSize
					+ MIN_BOUNDS)) {
				return Collisions
						.areRectsIntersecting(left, top, right, bottom, x
								- halfBounds, y + halfSize - MIN_BOUNDS, x
								+ halfBounds, y + halfSize);
			} else {
				return true;
			}
		} else {
			if (!Collisions.areRectsIntersecting(left, top, right, bottom, x
					- halfSize, y - halfBounds, x - halfSize + MIN_BOUNDS, y
					+ halfBounds)) {
				return Collisions.areRectsIntersecting(left, top, right,
						bottom, x + halfSize - MIN_BOUNDS, y - halfBounds, x
								+ halfSize, y + halfBounds);
			} else {
				return true;
			}
		}
	}

	/**
	 * Plays the sound for the current state again, storing the new zap stream id; idle and
	 * no-action lines stay silent.
	 */
	@Override
	public void restartSound() {
		if (this.action == ACTION_CHARGING) {
			this.gameRes.soundManager.playSound(LightRacerConstants.SOUND_CHARGE_UP);
		}
		if (this.action == ACTION_ZAPPING) {
			zapSoundStreamId = this.gameRes.soundManager.playLoopingSound(
					LightRacerConstants.SOUND_ZAP, -1);
		}
	}

	@Override
	public void update(LightRacerWorld world) {
		// The state checks run in sequence within one tick. Entering idle, charging or zapping
		// sets a positive timer, so each of those lasts at least one tick. No action has a spent
		// timer, so it turns into idle on the next running tick.
		if (world.gameState == LightRacerConstants.STATE_RUNNING) {
			// count down to next action
			this.nextActionTimeLeft -= world.tickDelta;

			// start idle
			if (this.action == ACTION_NONE && this.nextActionTimeLeft <= 0) {
				// Idle wait of 2000 to 3999, since nextInt excludes its bound.
				this.nextActionTimeLeft = (short) (MIN_ZAP_INTERVAL + LightRacerWorld.RNG
						.nextInt(MAX_ZAP_INTERVAL - MIN_ZAP_INTERVAL));
				this.action = ACTION_IDLE;
			}

			// start charging
			if (this.action == ACTION_IDLE && this.nextActionTimeLeft <= 0) {
				this.action = ACTION_CHARGING;
				this.nextActionTimeLeft = CHARGE_TIME;
				this.gameRes.soundManager.playSound(LightRacerConstants.SOUND_CHARGE_UP);
			}

			// start zapping
			if (this.action == ACTION_CHARGING && this.nextActionTimeLeft <= 0) {
				this.action = ACTION_ZAPPING;
				// Zap length of 1000 to 1999; the animation block below also runs on this same
				// tick.
				this.nextActionTimeLeft = (short) (MIN_ZAP_TIME + LightRacerWorld.RNG
						.nextInt(MAX_ZAP_TIME - MIN_ZAP_TIME));
				this.zapSoundStreamId = this.gameRes.soundManager.playLoopingSound(
						LightRacerConstants.SOUND_ZAP, -1);
			}

			if (this.action == ACTION_ZAPPING) {
				// stop zapping
				if (this.nextActionTimeLeft <= 0) {
					// Setting the frame to -1 hides the bolt, and the zeroed advance timer makes
					// the next zap show frame 0 on its first tick.
					this.lightningFrameAdvance = 0;
					this.lightningFrame = -1;
					this.action = ACTION_NONE;

					this.gameRes.soundManager.stopLoopingSound(this.zapSoundStreamId);
					this.zapSoundStreamId = -1;
				} else {
					// animate
					this.lightningFrameAdvance -= world.tickDelta;
					if (this.lightningFrameAdvance <= 0) {
						this.lightningFrame++;
						if (this.lightningFrame > this.gameRes.lightningFrames.length - 1) {
							this.lightningFrame = 0;
						}
						this.lightningFrameAdvance = LIGHTNING_ANIMATION_DELAY;
					}
				}
			}
		} else if (this.zapSoundStreamId != -1) {
			// not playing: stop the zap sound
			this.gameRes.soundManager.stopLoopingSound(this.zapSoundStreamId);
			// Clearing the id keeps later ticks from stopping the same stream again; action and
			// timers are kept, so restartSound can resume the sound.
			this.zapSoundStreamId = -1;
		}
	}

	public void drawEmitters(Canvas g) {
		GameResources gameRes = this.gameRes;

		// Charging and zapping lines use the charging emitter graphic.
		Bitmap gfxPowerEmitter = gameRes.powerEmitter;
		if (this.action == PowerLine.ACTION_CHARGING
				|| this.action == PowerLine.ACTION_ZAPPING) {
			gfxPowerEmitter = gameRes.powerEmitterCharging;
		}

		Paint p = gameRes.basePaint;
		int x = this.x;
		int y = this.y;
		int size = this.size;
		// Each emitter bitmap is drawn with its top-left at the corner of the matching emitter
		// square from initBounds, half of MIN_BOUNDS off the line's axis.
		if (this.isVertical) {
			int y1 = y - size / 2;
			int y2 = y1 + size;

			g.drawBitmap(gfxPowerEmitter, x - HALF_MIN_BOUNDS, y1, p);
			g.drawBitmap(gfxPowerEmitter, x - HALF_MIN_BOUNDS, y2 - MIN_BOUNDS, p);
		} else {
			int x1 = x - size / 2;
			int x2 = x1 + size;

			g.drawBitmap(gfxPowerEmitter, x1, y - HALF_MIN_BOUNDS, p);
			g.drawBitmap(gfxPowerEmitter, x2 - MIN_BOUNDS, y - HALF_MIN_BOUNDS, p);
		}
	}

	public void drawLightning(Canvas g) {
		if (this.isVertical) {
			int x = this.x;
			int y = this.y;
			int size = this.size;
			if (this.lightningFrame > -1
					&& this.lightningFrame < this.gameRes.lightningFrames.length) {
				// The frame is scaled to the emitter gap, turned 180 degrees about its scaled
				// center when reverseOrientation is set, then moved so its top sits at the center
				// of the first emitter, y - size/2 + 15.
				int pointHeight = y - (size / 2);
				Paint p = this.gameRes.basePaint;
				Matrix mtx = this.reusableMatrix;
				mtx.reset();
				mtx.postScale(1F, this.lightningScale);
				if (this.reverseOrientation) {
					mtx.postRotate(180F, this.lightningHalfWidth,
							this.lightningHalfHeight * this.lightningScale);
				}
				mtx.postTranslate(x - this.lightningHalfWidth, pointHeight + HALF_MIN_BOUNDS);
				g.drawBitmap(this.gameRes.lightningFrames[this.lightningFrame],
						mtx, p);
			}
		} else {
			int x = this.x;
			int y = this.y;
			int size = this.size;
			if (this.lightningFrame > -1
					&& this.lightningFrame < this.gameRes.lightningFrames.length) {
				int halfSize = size / 2;
				Paint p = this.gameRes.basePaint;
				Matrix mtx = this.reusableMatrix;
				mtx.reset();
				mtx.postScale(1F, this.lightningScale);
				// Horizontal lines turn the scaled frame a quarter turn about its scaled center,
				// one way or the other depending on reverseOrientation.
				if (this.reverseOrientation) {
					mtx.postRotate(90, this.lightningHalfWidth,
							this.lightningHalfHeight * this.lightningScale);
				} else {
					mtx.postRotate(270, this.lightningHalfWidth,
							this.lightningHalfHeight * this.lightningScale);
				}
				mtx.postTranslate(x - this.lightningHalfWidth, y - halfSize + HALF_MIN_BOUNDS);
				g.drawBitmap(this.gameRes.lightningFrames[this.lightningFrame],
						mtx, p);
			}
		}
	}

	/**
	 * Draws emitters and then lightning for this line alone; PowerBox instead calls the two draw
	 * methods in separate passes across all its lines.
	 */
	@Override
	public void draw(Canvas g) {
		drawEmitters(g);
		drawLightning(g);
	}

	/**
	 * Drops graphics, bounds and the matrix, so the line must not be drawn or updated after
	 * release.
	 */
	@Override
	public void release() {
		this.gameRes = null;
		this.zappingBounds = null;
		this.normalBounds = null;
		this.reusableMatrix = null;
		netData = null;
	}

	/**
	 * Returns the line's own arrays: two emitter rects when not zapping, one full-length rect when
	 * zapping.
	 */
	@Override
	public Rect[] getBounds() {
		if (this.action == ACTION_ZAPPING) {
			return this.zappingBounds;
		} else {
			return this.normalBounds;
		}
	}

	/**
	 * The buffer is reused after a reset. The field order here must match
	 * update(NetworkObjectData) exactly.
	 */
	@Override
	public NetworkObjectData getNetworkObjectData() {
		if(netData == null) {
			netData = new NetworkObjectData((byte) 3, this.id, DATA_LENGTH);
		} else {
			netData.reset();
		}
		netData.putShort(x);
		netData.putShort(y);
		netData.putBoolean(isAlive);
		netData.putByte(action);
		netData.putBoolean(isVertical);
		netData.putBoolean(reverseOrientation);
		netData.putShort(size);

		netData.putByte(lightningFrame);
		netData.putByte(lightningFrameAdvance);
		netData.putShort(nextActionTimeLeft);
		
		return netData;
	}

	/**
	 * Reads the fields in the order getNetworkObjectData writes them. Bounds, lightningScale and
	 * graphics come from initialize, not from here.
	 */
	@Override
	public void update(NetworkObjectData mapObjData) {
		this.x = mapObjData.getShort();
		this.y = mapObjData.getShort();
		this.isAlive = mapObjData.getBoolean();
		this.action = mapObjData.getByte();
		this.isVertical = mapObjData.getBoolean();
		this.reverseOrientation = mapObjData.getBoolean();
		this.size = mapObjData.getShort();
		
		this.lightningFrame = mapObjData.getByte();
		this.lightningFrameAdvance = mapObjData.getByte();
		this.nextActionTimeLeft = mapObjData.getShort();
	}

	@Override
	public byte getType() {
		return MapObject.TYPE_POWER_LINE;
	}

}
