/*
 * Places a pair of linked openings on opposite walls, top and bottom when isVertical is set and
 * left and right otherwise. Each opening is centered at position along its wall and is size pixels
 * wide. Each update checks every player: one that enters the strip by one wall, within the
 * opening's span, is warped to a random spot just inside the strip on the other wall and heads
 * away from it. draw paints the sprite on both walls, stretched to the opening size and turned to
 * face inward. checkRectCollision reports overlap with either strip, while checkCollision never
 * reports a hit.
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
import net.rbgrn.lightracer.Player;
import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

public class Portal extends MapObject {

    /**
     * The unscaled sprite is 2 * 7 + 1 = 15 pixels deep and 100 wide.
     */
    private static final int HALF_SPRITE_HEIGHT = 7;
    private static final int SPRITE_HEIGHT = HALF_SPRITE_HEIGHT * 2 + 1;

    private static final int HALF_SPRITE_WIDTH = 50;
    private static final int SPRITE_WIDTH = HALF_SPRITE_WIDTH * 2;

    private GameResources gameResources;
    private int worldWidth;
    private int worldHeight;
    private float scale;

    /**
     * Center of the opening along its wall: an x for top and bottom portals, a y for left and
     * right ones.
     */
    private short position;
    private short size;
    private boolean isVertical;

    private Matrix reusableMatrix;
    private NetworkObjectData netData;

    private static final int DATA_LENGTH = 10;

    public Portal(int position, int size, boolean isVertical, LightRacerWorld world, GameResources gameResources) {
        this.id = ++nextId;
        this.position = (short)position;
        this.size = (short)size;
        this.isVertical = isVertical;
        initialize(gameResources, world);
    }
    
    /**
     * For objects created from an id alone; the other fields stay unset until initialize and
     * update(NetworkObjectData) fill them in.
     */
    public Portal(int id) {
        this.id = id;
    }

    @Override
    public void initialize(GameResources gameResources, LightRacerWorld world) {
        this.worldHeight = world.height;
        this.worldWidth = world.width;
        this.gameResources = gameResources;
        // Example: size 60 gives scale 0.6, so the 100-pixel sprite is drawn 60 wide.
        scale = size / (float) SPRITE_WIDTH;
        reusableMatrix = new Matrix();
        isInitialized = true;
    }

    @Override
    public void update(LightRacerWorld world) {
        Player[] players = world.players;
        int playersLength = players.length;
        final int size = this.size;

        for (int index = 0; index < playersLength; index++) {
            Player player = players[index];
            int px = player.x;
            int py = player.y;

            if (isVertical) {
                final int portalSizeVerticalHalf = size / 2;
                // In this branch top and bottom hold x limits. With position 240 and size 60 they
                // are 210 and 270; odd sizes round the half down, so size 61 gives 210 and 271.
                int top = position - portalSizeVerticalHalf;
                int bottom = top + size;
                // The fixed 20 is the inner edge of the top strip; the bottom strip starts 15
                // pixels above the bottom wall inset.
                int top_portal_bottom = 20;
                int bottom_portal_top = world.height - LightRacerConstants.WALL_INSET - SPRITE_HEIGHT;

                if (px >= top && px <= bottom) {
                    if (py < top_portal_bottom) {
                        // Warped players land one pixel inside the other strip's threshold.
                        // bottom_portal_top - 1 is not greater than bottom_portal_top, and
                        // top_portal_bottom + 1 = 21 is not below 20, so the next update does not
                        // send them straight back. The new x is random from top to top + size - 1.
                        player.warp(LightRacerWorld.RNG.nextInt(size) + top, bottom_portal_top - 1, LightRacerConstants.NORTH);
                    } else if (py > bottom_portal_top) {
                        player.warp(LightRacerWorld.RNG.nextInt(size) + top, top_portal_bottom + 1, LightRacerConstants.SOUTH);
                    }
                }
            } else {
                final int portalSizeHorizontalHalf = size / 2;
                // The same logic runs along the side walls, where top and bottom are y limits. A
                // player entering on the left reappears at the right heading west, and one
                // entering on the right reappears at the left heading east.
                int top = position - portalSizeHorizontalHalf;
                int bottom = top + size;
                int left_portal_right = 20;
                int right_portal_left = world.width - LightRacerConstants.WALL_INSET - SPRITE_HEIGHT;

                if (py >= top && py <= bottom) {
                    if (px < left_portal_right) {
                        player.warp(right_portal_left - 1, LightRacerWorld.RNG.nextInt(size) + top, LightRacerConstants.WEST);
                    } else if (px > right_portal_left) {
                        player.warp(left_portal_right + 1, LightRacerWorld.RNG.nextInt(size) + top, LightRacerConstants.EAST);
                    }
                }
            }
        }
    }

    @Override
    public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
        // Portals never stop a player; passing through is handled by update.
        return false;
    }

    @Override
    public boolean checkRectCollision(int left, int top, int right, int bottom) {
        // Tests the rectangle against both strips across the opening's span: from the near wall
        // inset to 20, and from the far strip's edge to the far wall inset.
        if (isVertical) {
            final int portalSizeVerticalHalf = size / 2;
            final int worldHeight = this.worldHeight;
            int portalLeft = position - portalSizeVerticalHalf;
            int portalRight = portalLeft + size;
            int topPortalBottom = 20;
            int bottomPortalTop = worldHeight - LightRacerConstants.WALL_INSET - SPRITE_HEIGHT;

            if (Collisions.areRectsIntersecting(left, top, right, bottom, portalLeft,
                    LightRacerConstants.WALL_INSET, portalRight, topPortalBottom)) {
                return true;
            } else if (Collisions.areRectsIntersecting(left, top, right, bottom, portalLeft,
                    bottomPortalTop, portalRight, worldHeight - LightRacerConstants.WALL_INSET)) {
                return true;
            }
        } else {
            final int portalSizeHorizontalHalf = size / 2;
            final int worldWidth = this.worldWidth;
            int portalTop = position - portalSizeHorizontalHalf;
            int portalBottom = portalTop + size;
            int leftPortalRight = 20;
            int rightPortalLeft = worldWidth - LightRacerConstants.WALL_INSET - SPRITE_HEIGHT;
            
            if (Collisions.areRectsIntersecting(left, top, right, bottom, LightRacerConstants.WALL_INSET, portalTop,
                leftPortalRight, portalBottom)) {
                return true;
            } else if (Collisions.areRectsIntersecting(left, top, right, bottom,
                rightPortalLeft, portalTop, worldWidth - LightRacerConstants.WALL_INSET, portalBottom)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void restartSound() {
    }

    @Override
    public void draw(Canvas canvas) {
        GameResources gameResources = this.gameResources;
        Bitmap sprite = gameResources.portal;
        Paint paint = gameResources.basePaint;
        final float scale = this.scale;
        final int position = this.position;
        final float scaledHalfSpriteWidth = scale * HALF_SPRITE_WIDTH;
        Matrix m = reusableMatrix;
        m.reset();

        if (isVertical) {
            // Top sprite: scaled horizontally, centered on position and hung from the top wall
            // inset.
            m.postScale(scale, 1);
            m.postTranslate(position - scaledHalfSpriteWidth, LightRacerConstants.WALL_INSET);
            canvas.drawBitmap(sprite, m, paint);

            m.reset();
            m.postScale(scale, 1);
            // The bottom sprite is turned 180 degrees about (scaledHalfSpriteWidth, 7) so it faces
            // up, then placed with its top 15 pixels above the bottom inset.
            m.postRotate(180, scaledHalfSpriteWidth, HALF_SPRITE_HEIGHT);
            m.postTranslate(position - scaledHalfSpriteWidth, worldHeight - LightRacerConstants.WALL_INSET - SPRITE_HEIGHT);
            canvas.drawBitmap(sprite, m, paint);
        } else {
            m.postScale(scale, 1);
            // For size 60, rotating 270 about (30, 7) stands the 60 by 15 sprite upright, spanning
            // x 23 to 38 and y -23 to 37. The translation then puts it at x WALL_INSET to
            // WALL_INSET + 15 and y position - 30 to position + 30.
            m.postRotate(270, scaledHalfSpriteWidth, HALF_SPRITE_HEIGHT);
            m.postTranslate(0 - scaledHalfSpriteWidth + LightRacerConstants.WALL_INSET + HALF_SPRITE_HEIGHT, position
                - HALF_SPRITE_HEIGHT);
            canvas.drawBitmap(sprite, m, paint);

            m.reset();
            m.postScale(scale, 1);
            // The right sprite is turned 90 degrees instead, and the same arithmetic places it
            // against the right wall inset.
            m.postRotate(90, scaledHalfSpriteWidth, HALF_SPRITE_HEIGHT);
            m.postTranslate(
                    worldWidth - scaledHalfSpriteWidth - LightRacerConstants.WALL_INSET - HALF_SPRITE_HEIGHT, position
                        - HALF_SPRITE_HEIGHT);
            canvas.drawBitmap(sprite, m, paint);
        }
    }

    @Override
    public void release() {
        gameResources = null;
        reusableMatrix = null;
        netData = null;
    }

    @Override
    public Rect[] getBounds() {
        return null;
    }

    @Override
    public NetworkObjectData getNetworkObjectData() {
        // A single buffer is reused and overwritten on each call. The writes must stay in the
        // order update(NetworkObjectData) reads them.
        if (netData == null) {
            netData = new NetworkObjectData((byte) 3, id, DATA_LENGTH);
        } else {
            netData.reset();
        }
        netData.putShort(x);
        netData.putShort(y);
        netData.putBoolean(isAlive);
        netData.putShort(position);
        netData.putShort(size);
        netData.putBoolean(isVertical);

        return netData;
    }

    @Override
    public void update(NetworkObjectData netData) {
        this.x = netData.getShort();
        this.y = netData.getShort();
        this.isAlive = netData.getBoolean();
        this.position = netData.getShort();
        this.size = netData.getShort();
        this.isVertical = netData.getBoolean();
    }

    @Override
    public byte getType() {
        return MapObject.TYPE_PORTAL;
    }

}
