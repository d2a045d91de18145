/*
 * Runs a laser turret fixed at (x, y) as a timed state machine: idle, targeting, charging, then
 * zapping, and back to idle. While targeting it picks a living player and turns toward them.
 * Charging plays a charge-up sound, and zapping sweeps the beam at a fixed rate in a random
 * direction while a looping laser sound plays. Collision tests always cover the square base, and
 * they cover the beam only while zapping, using the beam length set in initialize. Its state is
 * packed into NetworkObjectData and read back in one fixed order.
 */
package net.rbgrn.lightracer.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.FloatMath;

import java.util.Random;

import net.rbgrn.lightracer.Collisions;
import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.LightRacerUtil;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.Player;
import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

public class LaserSweep extends MapObject {

    /**
     * Targeting and zap durations in milliseconds; update draws each from min inclusive to max
     * exclusive.
     */
    private static final int MAX_ZAP_INTERVAL = 4000;
    private static final int MIN_ZAP_INTERVAL = 2000;
    private static final int MAX_ZAP_TIME = 2000;
    private static final int MIN_ZAP_TIME = 1000;
    private static final int CHARGE_TIME = 1000;
    /**
     * Beam sweep speed while zapping, in degrees per second.
     */
    private static final int SWEEP_RATE = 45;
    /**
     * Turn speed while targeting, in degrees per second; a 50 ms tick turns at most 15 degrees.
     */
    private static final int MAX_ANGLE_CHANGE_RATE = 300;
    /**
     * Side in pixels of the square base and cannon sprites, centered on (x, y).
     */
    private static final int MIN_BOUNDS = 30;
    private static final int HALF_MIN_BOUNDS = MIN_BOUNDS / 2;

    /**
     * Height of the unscaled beam sprite; laserScale stretches it to laserLength.
     */
    private static final int LASER_SPRITE_SIZE = 10;
    private static final int HALF_LASER_SPRITE_SIZE = LASER_SPRITE_SIZE / 2;

    private static byte ACTION_NONE = 0;
    private static byte ACTION_TARGETING = 1;
    private static byte ACTION_CHARGING = 2;
    private static byte ACTION_ZAPPING = 3;

    private GameResources gameResources;
    private Rect[] bounds;

    private int worldWidth;
    private int worldHeight;

    /**
     * Heading in degrees. It is not wrapped, so sweeping can carry it past 360 or below 0.
     */
    private float angle;
    private float laserLength;
    private float laserScale;
    private boolean sweepPositive;
    private byte action = ACTION_NONE;
    /**
     * Milliseconds left in the current phase.
     */
    private short nextActionTimeLeft = 0;
    private byte targetPlayerNumber;
    public int laserSoundStreamId = -1;

    private Matrix reusableMatrix;
    private NetworkObjectData netData;

    private static final int DATA_LENGTH = 14;

    public LaserSweep(int x, int y, LightRacerWorld world, GameResources gameResources) {
        // New turrets take the next id and a random starting heading from 0 to 359 degrees.
        this.id = ++nextId;
        this.x = (short) x;
        this.y = (short) y;
        this.angle = LightRacerWorld.RNG.nextInt(360);
        initialize(gameResources, world);
    }

    /**
     * For objects created from an id alone. Nothing else is set until initialize and
     * update(NetworkObjectData) fill it in.
     */
    public LaserSweep(int id) {
        this.id = id;
    }

    @Override
    public void initialize(GameResources gameResources, LightRacerWorld world) {
        this.gameResources = gameResources;
        this.worldHeight = world.height;
        this.worldWidth = world.width;
        // The beam is as long as the distance to the farthest world corner, so it reaches the edge
        // at any angle; the clip in draw trims the excess.
        this.laserLength = getFurthestDistance(x, y, world);
        this.laserScale = laserLength / (float) LASER_SPRITE_SIZE;
        bounds = new Rect[1];
        bounds[0] = new Rect(x - HALF_MIN_BOUNDS, y - HALF_MIN_BOUNDS, x + HALF_MIN_BOUNDS, y + HALF_MIN_BOUNDS);
        reusableMatrix = new Matrix();
        isInitialized = true;
    }

    /**
     * Checks the four corners, with w and h each taking 0 and then the full size. For a 480 by 320
     * world and a turret at (100, 100), the distances come out about 141, 242, 393 and 439. So 439
     * is returned and laserScale becomes about 43.9.
     */
    private static float getFurthestDistance(int x, int y, LightRacerWorld world) {
        float temp = 0;
        float max = 0;
        int worldWidth = world.width;
        int worldHeight = world.height;
        for (int w = 0; w <= worldWidth; w += worldWidth) {
            for (int h = 0; h <= worldHeight; h += worldHeight) {
                temp = FloatMath.sqrt((w-x)*(w-x) + (h-y)*(h-y));
                if (temp > max) {
                    max = temp;
                }
            }
        }
        return max;
    }

    @Override
    public void update(LightRacerWorld world) {
        // Phases advance only while the game is running; otherwise the else branch stops the laser
        // loop.
        if (world.gameState == LightRacerConstants.STATE_RUNNING) {

            // time between actions
            nextActionTimeLeft -= world.tickDelta;
            // Leaving idle sets the targeting time of 2000 to 3999 ms, which is how long the
            // turret tracks before charging. Zapping ends with the timer already at or below zero,
            // so idle normally lasts a single tick.
            if (action == ACTION_NONE && nextActionTimeLeft <= 0) {
                nextActionTimeLeft = (short) (LightRacerWorld.RNG.nextInt(MAX_ZAP_INTERVAL - MIN_ZAP_INTERVAL) + MIN_ZAP_INTERVAL);
                action = ACTION_TARGETING;
            }

            if (action == ACTION_TARGETING) {
                Player targetPlayer = world.getPlayer(targetPlayerNumber);
                // A missing or dead target is replaced before turning, so the turret keeps
                // tracking a living player whenever one exists.
                if (targetPlayer == null || !targetPlayer.isAlive) {
                    pickRandomTarget(world);
                }
                faceTarget(world);
                if (nextActionTimeLeft <= 0) {
                    // The target is set to number 0 when charging starts. The next targeting phase
                    // therefore checks player 0 first and picks again if that player is missing or
                    // dead.
                    targetPlayerNumber = 0;
                    // The sweep direction is chosen now and held for the whole zap.
                    sweepPositive = LightRacerWorld.RNG.nextBoolean();
                    action = ACTION_CHARGING;
                    nextActionTimeLeft = CHARGE_TIME;
                    gameResources.soundManager.playSound(LightRacerConstants.SOUND_CHARGE_UP);
                }
            }

            if (action == ACTION_CHARGING && nextActionTimeLeft <= 0) {
                action = ACTION_ZAPPING;
                // Zap time is 1000 to 1999 ms. The looping sound's stream id is kept so the loop
                // can be stopped when the zap ends or the game leaves the running state.
                nextActionTimeLeft = (short) (LightRacerWorld.RNG.nextInt(MAX_ZAP_TIME - MIN_ZAP_TIME) + MIN_ZAP_TIME);
                laserSoundStreamId = gameResources.soundManager.playLoopingSound(LightRacerConstants.SOUND_LASER, -1);
            }

            if (action == ACTION_ZAPPING) {
                if (nextActionTimeLeft <= 0) {
                    action = ACTION_NONE;
                    gameResources.soundManager.stopLoopingSound(laserSoundStreamId);
                    laserSoundStreamId = -1;
                } else {
                    // A 40 ms tick moves the beam 45 * 40 / 1000 = 1.8 degrees.
                    float angleChange = SWEEP_RATE * world.tickDelta / 1000.0F;
                    if (sweepPositive) {
                        angle += angleChange;
                    } else {
                        angle -= angleChange;
                    }
                }
            }
        } else {
            if (laserSoundStreamId != -1) {
                gameResources.soundManager.stopLoopingSound(laserSoundStreamId);
                laserSoundStreamId = -1;
            }
        }
    }

    /**
     * Builds the indices 0 to n-1 and, on a coin flip, swaps each position with a random one. It
     * then takes the first living player in that order. If nobody is alive, targetPlayerNumber
     * keeps its old value.
     */
    private void pickRandomTarget(LightRacerWorld world) {
        Player[] players = world.players;
        int playersLength = players.length;
        Random RNG = LightRacerWorld.RNG;
        // shuffle
        int[] order = new int[playersLength];
        for (int i = 0; i < playersLength; i++) {
            order[i] = i;
        }
        for (int i = 0; i < playersLength; i++) {
            if (RNG.nextBoolean()) {
                int tmp = order[i];
                int rand = RNG.nextInt(playersLength);
                order[i] = order[rand];
                order[rand] = tmp;
            }
        }
        for (int i = 0; i < playersLength; i++) {
            Player p = players[order[i]];
            if (p.isAlive) {
                this.targetPlayerNumber = p.number;
                break;
            }
        }
    }

    private void faceTarget(LightRacerWorld world) {
        // Does nothing when the target number has no player.
        Player p = world.getPlayer(targetPlayerNumber);
        if (p != null) {
            int px = p.x;
            int py = p.y;
            int xLen = px - x;
            int yLen = py - y;
            // The 90 degree offset puts heading 0 on the beam's unrotated direction toward smaller
            // y, the frame checkCollision uses. A target straight above gives atan2 of -90, so
            // destAngle becomes 0.
            float destAngle = LightRacerUtil.toDegrees(LightRacerUtil.fastatan2(yLen,xLen)) + 90;
            // Example: angle 350 and destAngle 10 give -340. Since -340 / 360 rounds to -1, 360 is
            // added and the turret turns +20 degrees instead of -340.
            float angleDiff = destAngle - angle;
            // The turret turns the short way: the difference is brought into -180 to 180 degrees.
            angleDiff -= 360 * Math.round(angleDiff / 360);
            float currentTurnAngle = world.tickDelta * MAX_ANGLE_CHANGE_RATE / 1000.0F;
            // Snapping when the gap is smaller than one tick's turn keeps the cannon from
            // overshooting and jittering around the target.
            if (Math.abs(angleDiff) < Math.abs(currentTurnAngle)) {
                angle = destAngle;
            } else if (angleDiff < 0) {
                angle -= currentTurnAngle;
            } else {
                angle += currentTurnAngle;
            }
        }
    }

    @Override
    public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
        // Only the current point is tested; the base is the 30-pixel square around (x, y).
        int x = this.x;
        int y = this.y;
        boolean collision = Collisions.isPointInRect(curX, curY, x - HALF_MIN_BOUNDS, y - HALF_MIN_BOUNDS, x + HALF_MIN_BOUNDS, y + HALF_MIN_BOUNDS);
        // check the base first, then the beam while zapping by rotating
        // the point into the beam's unrotated frame
        if (!collision) {
            if (action == ACTION_ZAPPING) {
                // Rotating the offset by -angle around (x, y) undoes the beam's rotation, leaving
                // it as the upright rectangle from x - 5 to x + 5 and from y - laserLength to y.
                // Example: at angle 90, a point 50 to the right of the turret maps to 50 above it,
                // inside the beam.
                float reverseAngleR = LightRacerUtil.toRadians(-angle);
                int curXFromOrigin = curX - x;
                int curYFromOrigin = curY - y;
                float rCos = FloatMath.cos(reverseAngleR);
                float rSin = FloatMath.sin(reverseAngleR);
                curX = (int) (curXFromOrigin * rCos - curYFromOrigin * rSin) + x;
                curY = (int) (curYFromOrigin * rCos + curXFromOrigin * rSin) + y;
                collision = Collisions.isPointInRect(curX, curY, x - HALF_LASER_SPRITE_SIZE, (int) (y - laserLength), x + HALF_LASER_SPRITE_SIZE, y);    
            }
        }
        return collision;
    }

    @Override
    public boolean checkRectCollision(int left, int top, int right, int bottom) {
        // Rectangle tests cover only the base, never the beam.
        return Collisions.areRectsIntersecting(left, top, right, bottom, x - HALF_MIN_BOUNDS, y - HALF_MIN_BOUNDS, x + HALF_MIN_BOUNDS, y + HALF_MIN_BOUNDS);
    }

    @Override
    public Rect[] getBounds() {
        return bounds;
    }

    @Override
    public void restartSound() {

    }

    @Override
    public void draw(Canvas canvas) {
        GameResources gameResources = this.gameResources;
        int x = this.x;
        int y = this.y;
        Paint paint = gameResources.basePaint;
        int action = this.action;
        float angle = this.angle;
        Bitmap bm;
        // The lit base and cannon sprites show while charging and while zapping.
        if (action == ACTION_CHARGING || action == ACTION_ZAPPING) {
            bm = gameResources.laserBaseOn;
        } else {
            bm = gameResources.laserBase;
        }
        canvas.drawBitmap(bm, x - HALF_MIN_BOUNDS, y - HALF_MIN_BOUNDS, paint);
        Matrix m = reusableMatrix;
        m.reset();

        // draw beam
        if (action == ACTION_ZAPPING) {
            float laserScale = this.laserScale;
            bm = gameResources.laserBeam;
            // Scaling comes first, so the rotation pivot (5, scaledYSize) is the bottom middle of
            // the stretched beam. The translation then puts that point on (x, y).
            int scaledYSize = (int) (LASER_SPRITE_SIZE * laserScale);
            m.postScale(1, laserScale);
            m.postRotate(angle, HALF_LASER_SPRITE_SIZE, scaledYSize);
            m.postTranslate(x - HALF_LASER_SPRITE_SIZE, y - scaledYSize);
            // clip the beam to the level so it can't be drawn over the borders
            canvas.save();
            canvas.clipRect(LightRacerConstants.WALL_INSET, LightRacerConstants.WALL_INSET, worldWidth - LightRacerConstants.WALL_INSET, worldHeight - LightRacerConstants.WALL_INSET);
            canvas.drawBitmap(bm, m, paint);
            // Restoring drops the clip so the cannon drawn next is not clipped.
            canvas.restore();
            // Reset so the beam transform does not carry into the cannon's.
            m.reset();
        }

        // draw rotating cannon
        if (action == ACTION_CHARGING || action == ACTION_ZAPPING) {
            bm = gameResources.laserCannonOn;
        } else {
            bm = gameResources.laserCannon;
        }
        // The cannon turns about its own center (15, 15), then moves so that center sits on (x,
        // y).
        m.postRotate(angle, HALF_MIN_BOUNDS, HALF_MIN_BOUNDS);
        m.postTranslate(x - HALF_MIN_BOUNDS, y - HALF_MIN_BOUNDS);
        canvas.drawBitmap(bm, m, paint);
    }

    @Override
    public void release() {
        gameResources = null;
        bounds = null;
        reusableMatrix = null;
        netData = null;
    }

    @Override
    public NetworkObjectData getNetworkObjectData() {
        // A single buffer is reused, so each call overwrites the data returned by the previous
        // one. The write order must match the read order in update(NetworkObjectData), and
        // DATA_LENGTH is the size given for these eight values.
        if (netData == null) {
            netData = new NetworkObjectData(MapObject.TYPE_LASER_SWEEP, id, DATA_LENGTH);
        } else {
            netData.reset();
        }
        netData.putShort(x);
        netData.putShort(y);
        netData.putBoolean(isAlive);
        netData.putByte(action);
        netData.putFloat(angle);
        netData.putBoolean(sweepPositive);
        netData.putShort(nextActionTimeLeft);
        netData.putByte(targetPlayerNumber);

        return netData;
    }

    @Override
    public void update(NetworkObjectData netData) {
        // Reads the fields in exactly the order getNetworkObjectData writes them.
        this.x = netData.getShort();
        this.y = netData.getShort();
        this.isAlive = netData.getBoolean();
        this.action = netData.getByte();
        this.angle = netData.getFloat();
        this.sweepPositive = netData.getBoolean();
        this.nextActionTimeLeft = netData.getShort();
        this.targetPlayerNumber = netData.getByte();
    }

    @Override
    public byte getType() {
        return MapObject.TYPE_LASER_SWEEP;
    }

}
