/*
 * Animates a screen-wide blast made of thirty small explosions scattered at random points in the
 * world. Each one starts after its own random delay and steps through the shared explosion frames.
 * update advances each explosion's timer by the world's tick delta and starts a looping
 * short-explosion sound when the first frame appears; after two seconds it stops that loop and
 * plays the explosion sound. draw paints each active explosion centered on its point, and the
 * object takes part in no collisions or network data.
 */
package net.rbgrn.lightracer.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import net.rbgrn.lightracer.Coordinate;
import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.SoundManager;
import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

public class BigExplosion extends MapObject {

    /**
     * Length of the looping-sound phase in milliseconds, counted down by update from the moment
     * initialize runs.
     */
    private static final int MAX_TIME = 2000;
    private static final int EXPLOSION_COUNT = 30;

    private GameResources gameResources;
    private int soundStreamId = -1;
    private boolean soundLoopDone = false;

    /**
     * Parallel arrays indexed by explosion number: where it is drawn, milliseconds until its next
     * frame, its current frame (-1 while waiting or when done) and whether it has played through.
     */
    private Coordinate[] locations;
    private short[] nextFrameTimes;
    private byte[] curFrames;
    private boolean[] finished;
    /**
     * Field initializers run before the constructor body, so count is already 30 when the
     * constructor calls initialize to size the arrays.
     */
    private int count = EXPLOSION_COUNT;
    private int soundLoopTimeLeft;

    private Bitmap[] explosionFrames;
    private int explFramesLength;
    private int spriteHalfWidth;
    private int spriteHalfHeight;

    public BigExplosion(GameResources gameResources, LightRacerWorld world) {
        initialize(gameResources, world);
    }

    @Override
    public void initialize(GameResources gameResources, LightRacerWorld world) {
        this.gameResources = gameResources;
        this.explosionFrames = gameResources.explosionFrames;
        this.explFramesLength = explosionFrames.length;
        // Half sizes come from the first frame and are used for every frame to center the sprite
        // on its point.
        this.spriteHalfWidth = explosionFrames[0].getWidth() / 2;
        this.spriteHalfHeight = explosionFrames[0].getHeight() / 2;
        this.locations = new Coordinate[count];
        this.nextFrameTimes = new short[count];
        this.curFrames = new byte[count];
        this.finished = new boolean[count];
        for (int i = 0; i < count; i++) {
            this.locations[i] = new Coordinate(LightRacerWorld.RNG.nextInt(world.width), LightRacerWorld.RNG.nextInt(world.height));
            // Start delays fall in 0 to 1999 ms, so the explosions pop in over the first two
            // seconds rather than all at once.
            this.nextFrameTimes[i] = (short) LightRacerWorld.RNG.nextInt(2000);
            this.curFrames[i] = -1;
            this.finished[i] = false;
        }
        this.soundLoopTimeLeft = MAX_TIME;
    }

    @Override
    public void update(NetworkObjectData netData) {

    }

    @Override
    public boolean checkRectCollision(int left, int top, int right, int bottom) {
        return false;
    }

    @Override
    public void update(LightRacerWorld world) {
        int count = this.count;
        short[] nextFrameTimes = this.nextFrameTimes;
        byte[] curFrames = this.curFrames;
        boolean[] finished = this.finished;
        long tickDelta = world.tickDelta;
        int explFramesLength = this.explFramesLength;
        SoundManager sm = gameResources.soundManager;
        for (int i = 0; i < count; i++) {
            if (!finished[i]) {
                // The compound assignment narrows the long tick delta back into the short timer.
                nextFrameTimes[i] -= tickDelta;
                if (nextFrameTimes[i] <= 0) {
                    curFrames[i] += 1;
                    // A waiting explosion moves from -1 to frame 0 here. The loop sound is started
                    // only on the first such event, because soundStreamId then holds the stream
                    // id.
                    if (curFrames[i] == 0 && soundStreamId == -1 && !soundLoopDone) {
                        soundStreamId = sm.playLoopingSound(LightRacerConstants.SOUND_SHORT_EXPLOSION, -1);
                    }
                    // With 3 frames an explosion goes -1, 0, 1, 2 and then reaches 3 here, so it
                    // is marked finished and reset to -1 for draw to skip.
                    if (curFrames[i] == explFramesLength) {
                        curFrames[i] = -1;
                        finished[i] = true;
                    } else {
                        nextFrameTimes[i] = LightRacerConstants.ANIMATION_DELAY;
                    }
                }
            }
        }
        // This timer runs every tick regardless of how far the explosions have got. Once it drops
        // below zero with a loop playing, the loop is stopped and soundLoopDone is set.
        soundLoopTimeLeft -= tickDelta;
        if (soundLoopTimeLeft < 0 && !soundLoopDone) {
            if (soundStreamId != -1) {
                sm.stopLoopingSound(soundStreamId);
                soundLoopDone = true;
            }
            sm.playSound(LightRacerConstants.SOUND_EXPLOSION);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        GameResources gameResources = this.gameResources;
        Bitmap[] explosionFrames = this.explosionFrames;
        int count = this.count;
        Coordinate[] locations = this.locations;
        byte[] curFrames = this.curFrames;
        int spriteHalfWidth = this.spriteHalfWidth;
        int spriteHalfHeight = this.spriteHalfHeight;
        Paint basePaint = gameResources.basePaint;
        for (int i = 0; i < count; i++) {
            // Only explosions showing a frame are painted; -1 marks both not yet started and
            // finished.
            if (curFrames[i] > -1) {
                Coordinate location = locations[i];
                int explosionLocationX = location.x - spriteHalfWidth;
                int explosionLocationY = location.y - spriteHalfHeight;
                canvas.drawBitmap(explosionFrames[curFrames[i]], explosionLocationX, explosionLocationY, basePaint);
            }
        }
    }

    @Override
    public void release() {
        // After release the arrays are null, so update and draw must not be called again.
        gameResources = null;
        this.locations = null;
        this.nextFrameTimes = null;
        this.curFrames = null;
        this.finished = null;
        this.explosionFrames = null;
    }

    @Override
    public void restartSound() {
        
    }

    @Override
    public Rect[] getBounds() {
        return null;
    }

    @Override
    public NetworkObjectData getNetworkObjectData() {
        return null;
    }

    @Override
    public byte getType() {
        // Returns 0, a value none of the MapObject type codes use.
        return 0;
    }

    @Override
    public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
        return false;
    }
}
