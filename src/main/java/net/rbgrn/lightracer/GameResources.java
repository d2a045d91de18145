/*
 * Loads and holds the bitmaps, Paint styles, typeface, sound manager and vibration manager that
 * game code draws and plays with, exposing them all as public fields. The constructor does
 * nothing, so every bitmap, each trailPaintTop and trailPaintSide entry, and both managers stay
 * null until loadResources(Context) runs. Paint objects exist from construction but keep Android
 * defaults until loadResources styles them. release() then drops the references, so the calls must
 * go in the order construct, loadResources once, release once.
 */
package net.rbgrn.lightracer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * This class handles all of the images, sounds, and other resources used in the game
 *
 */
public class GameResources {
	/**
	 * Created at the end of loadResources and released and nulled by release(), so it is non-null
	 * only between those two calls.
	 */
	public SoundPoolSoundManager soundManager;
	/**
	 * Created in loadResources right after the sound manager; release() does not touch it.
	 */
	public VibrationManager vibrationManager;
	/* Images */
	public Bitmap[] racerSprites = new Bitmap[3];
	/**
	 * racerSprites, playerIndicators, trailPaintTop and trailPaintSide share the same slot order,
	 * with slot 0 blue, 1 yellow and 2 red, so one index picks a matching sprite, indicator and
	 * trail for a racer.
	 */
	public Bitmap[] playerIndicators = new Bitmap[3];
	public Bitmap racerWhite;
	/**
	 * Each frame array is sized to exactly the number of frames loadResources fills, so the length
	 * can serve as the frame count, for example 17 explosion frames at indices 0 to 16.
	 */
	public Bitmap[] explosionFrames = new Bitmap[17];
	public Bitmap[] speedBoostItemFrames = new Bitmap[3];
	public Bitmap[] trailDropItemFrames = new Bitmap[12];
	public Bitmap[] invincibilityItemFrames = new Bitmap[3];
	public Bitmap decimator;
	public Bitmap[] lightningFrames = new Bitmap[7];
	public Bitmap powerEmitter, powerEmitterCharging, laserBase, laserBaseOn, laserCannon, laserCannonOn, laserBeam;
	public Bitmap portal;
	/* Paint objects */
	public Paint basePaint = new Paint(); // standard base paint
	/**
	 * Configured in loadResources with alpha 0, so it draws fully transparent pixels.
	 */
	public Paint clearPaint = new Paint();
	public Paint textPaint = new Paint(), textBgPaint = new Paint(), textBorderPaint = new Paint();
	public Paint backgroundGridPaint = new Paint(), blueBackgroundGridPaint = new Paint();
	public Paint wallPaint = new Paint();
	public Paint classicWallPaint = new Paint();
	/**
	 * The arrays exist from construction but their three entries are null until loadResources
	 * creates a Paint for each slot.
	 */
	public Paint[] trailPaintTop = new Paint[3];
	public Paint[] trailPaintSide = new Paint[3];
	public Paint playerIndicatorTextPaint = new Paint();
	public Paint levelInfoTextPaint = new Paint();
	public Paint scoreInfoTextPaint = new Paint();
	public Paint fpsPaint = new Paint();

	/**
	 * Half-transparent (alpha 128) overlays for AI debugging; the open-tile and closed-tile paints
	 * differ only in colour.
	 */
	public Paint aiDebugPaint = new Paint(), aiDebugOpenTilePaint = new Paint(), aiDebugClosedTilePaint = new Paint(),
			aiDebugPathPaint = new Paint();

    /**
     * Intentionally empty; loading needs a Context, so it is deferred to loadResources.
     */
    public GameResources() {
    }

    /**
     * Must run once, before any field is drawn with, and not after release(), because release()
     * nulls the arrays and Paint fields that this method writes into, which would throw a
     * NullPointerException on the first array or Paint access. Each drawable is passed through
     * LightRacerUtil.loadBitmap, then the Paint objects are styled, the font is applied, and
     * finally the sound and vibration managers are built.
     */
    public void loadResources(Context context) {
        // load all images and sound
        Resources r = context.getResources();

        // images
        racerSprites[0] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightracer_blue));
        // Slot order here fixes the colour per index that the trail paints below must match.
        racerSprites[1] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightracer_yellow));
        racerSprites[2] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightracer_red));
        playerIndicators[0] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.blue_player_indicator));
        playerIndicators[1] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.yellow_player_indicator));
        playerIndicators[2] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.red_player_indicator));

        // A single bitmap rather than a per-colour array, so the same image serves every racer.
        racerWhite = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightracer_blink));

        // Frames go in playback order; expl1 through expl17 map to indices 0 through 16.
        explosionFrames[0] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl1));
        explosionFrames[1] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl2));
        explosionFrames[2] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl3));
        explosionFrames[3] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl4));
        explosionFrames[4] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl5));
        explosionFrames[5] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl6));
        explosionFrames[6] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl7));
        explosionFrames[7] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl8));
        explosionFrames[8] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl9));
        explosionFrames[9] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl10));
        explosionFrames[10] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl11));
        explosionFrames[11] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl12));
        explosionFrames[12] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl13));
        explosionFrames[13] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl14));
        explosionFrames[14] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl15));
        explosionFrames[15] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl16));
        explosionFrames[16] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.expl17));

        // items
        speedBoostItemFrames[0] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_arrows_1));
        // Each item animation gets its own frame array whose length is the number of frames loaded
        // into it: three arrows, twelve orbs, three bolts.
        speedBoostItemFrames[1] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_arrows_2));
        speedBoostItemFrames[2] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_arrows_3));
        trailDropItemFrames[0] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_1));
        trailDropItemFrames[1] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_2));
        trailDropItemFrames[2] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_3));
        trailDropItemFrames[3] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_4));
        trailDropItemFrames[4] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_5));
        trailDropItemFrames[5] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_6));
        trailDropItemFrames[6] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_7));
        trailDropItemFrames[7] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_8));
        trailDropItemFrames[8] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_9));
        trailDropItemFrames[9] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_10));
        trailDropItemFrames[10] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_11));
        trailDropItemFrames[11] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_black_orb_12));

        invincibilityItemFrames[0] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_bolt_1));
        invincibilityItemFrames[1] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_bolt_2));
        invincibilityItemFrames[2] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.item_bolt_3));

        // The remaining hazard and level images are single bitmaps, apart from the seven lightning
        // frames.
        decimator = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.decimator));
        lightningFrames[0] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightning_1));
        lightningFrames[1] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightning_2));
        lightningFrames[2] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightning_3));
        lightningFrames[3] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightning_4));
        lightningFrames[4] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightning_5));
        lightningFrames[5] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightning_6));
        lightningFrames[6] = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.lightning_7));

        // Emitter and laser parts each come as an idle and an active bitmap pair, such as
        // laserBase and laserBaseOn.
        powerEmitter = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.power_emitter));
        powerEmitterCharging = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.power_emitter_charging));
        laserBase = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.laser_base));
        laserBaseOn = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.laser_base_on));
        laserCannon = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.laser_cannon));
        laserCannonOn = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.laser_cannon_on));
        laserBeam = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.laser_beam));

        portal = LightRacerUtil.loadBitmap(r.getDrawable(R.drawable.portal));

        // paint
        wallPaint.setARGB(255, 128, 128, 255);
        // A STROKE style makes shapes drawn with this paint come out as 2-pixel outlines rather
        // than filled areas.
        wallPaint.setStrokeWidth(2);
        wallPaint.setStyle(Paint.Style.STROKE);

        // Each colour gets a bright top paint and a darker side paint; for slot 0 the top is
        // 0,80,255 and the side is 0,40,150.
        trailPaintTop[0] = new Paint();
        trailPaintTop[0].setARGB(255, 0, 80, 255);
        trailPaintTop[0].setStrokeWidth(1);
        trailPaintSide[0] = new Paint();
        trailPaintSide[0].setARGB(255, 0, 40, 150);
        trailPaintSide[0].setStrokeWidth(1);

        trailPaintTop[1] = new Paint();
        trailPaintTop[1].setARGB(255, 255, 255, 0);
        trailPaintTop[1].setStrokeWidth(1);
        trailPaintSide[1] = new Paint();
        trailPaintSide[1].setARGB(235, 235, 195, 0);
        trailPaintSide[1].setStrokeWidth(1);

        // Slot 2 is orange-red (255,80,0), matching the red racer sprite at the same index.
        trailPaintTop[2] = new Paint();
        trailPaintTop[2].setARGB(255, 255, 80, 0);
        trailPaintTop[2].setStrokeWidth(1);
        trailPaintSide[2] = new Paint();
        trailPaintSide[2].setARGB(255, 150, 40, 0);
        trailPaintSide[2].setStrokeWidth(1);

        // The three 28-size text paints share colour but differ in alignment: centre for general
        // messages, left for level info, right for score info, so x is taken as the centre, left
        // edge or right edge of the text.
        textPaint.setARGB(255, 128, 128, 255);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28);
        textPaint.setAntiAlias(true);

        // Alpha 192 of 255 gives a mostly opaque black backdrop that keeps text readable over the
        // playfield.
        textBgPaint.setARGB(192, 0, 0, 0);
        textBgPaint.setAntiAlias(true);

        // Outline-only grey border drawn around text backgrounds at 2 pixels wide.
        textBorderPaint.setARGB(255, 128, 128, 128);
        textBorderPaint.setStyle(Paint.Style.STROKE);
        textBorderPaint.setStrokeWidth(2);
        textBorderPaint.setAntiAlias(true);

        // Smaller (16) white centred text used with the player indicator images.
        playerIndicatorTextPaint.setARGB(255, 255, 255, 255);
        playerIndicatorTextPaint.setTextAlign(Paint.Align.CENTER);
        playerIndicatorTextPaint.setTextSize(16);
        playerIndicatorTextPaint.setAntiAlias(true);

        levelInfoTextPaint.setARGB(255, 128, 128, 255);
        levelInfoTextPaint.setTextAlign(Paint.Align.LEFT);
        levelInfoTextPaint.setTextSize(28);
        levelInfoTextPaint.setAntiAlias(true);

        scoreInfoTextPaint.setARGB(255, 128, 128, 255);
        scoreInfoTextPaint.setTextAlign(Paint.Align.RIGHT);
        scoreInfoTextPaint.setTextSize(28);
        scoreInfoTextPaint.setAntiAlias(true);

        // All channels zero, including alpha, so this paint is fully transparent.
        clearPaint.setARGB(0, 0, 0, 0);

        // The green grid and the blue grid are alternative background colours; whichever is chosen
        // is left to the drawing code.
        backgroundGridPaint.setARGB(255, 0, 64, 0);
        blueBackgroundGridPaint.setARGB(255, 0, 0, 96);

        // Same 2-pixel outline style as wallPaint, only in green.
        classicWallPaint.setARGB(255, 96, 192, 96);
        classicWallPaint.setStrokeWidth(2);
        classicWallPaint.setStyle(Paint.Style.STROKE);

        // font
        Typeface digitalFont = Typeface.createFromAsset(context.getAssets(), "fonts/digital.ttf");
        // The typeface is loaded once from the app's assets and shared by the four text paints;
        // textBgPaint, textBorderPaint and fpsPaint keep the default font.
        textPaint.setTypeface(digitalFont);
        playerIndicatorTextPaint.setTypeface(digitalFont);
        levelInfoTextPaint.setTypeface(digitalFont);
        scoreInfoTextPaint.setTypeface(digitalFont);

        // debugging
        aiDebugPaint.setARGB(128, 255, 128, 128);
        // Open and closed tile overlays use different colours, blue and red, so the two states can
        // be told apart when drawn on top of each other.
        aiDebugOpenTilePaint.setARGB(128, 128, 128, 255);
        aiDebugClosedTilePaint.setARGB(128, 255, 128, 128);
        aiDebugPathPaint.setARGB(128, 255, 255, 255);
        fpsPaint.setARGB(255, 255, 255, 255);
        fpsPaint.setTextSize(16);

        // sound
        soundManager = new SoundPoolSoundManager(context);

        // vibration
        vibrationManager = new VibrationManager(context);
    }

    /**
     * Releases the sound manager's own resources first, then nulls every bitmap and Paint
     * reference so later use throws instead of drawing released data.
     */
    public void release() {
        // The null check covers release() called before loadResources or called twice, when
        // soundManager is still null.
        if (soundManager != null) {
            soundManager.release();
        }
        soundManager = null;

        // Nulling the whole arrays also clears every frame they held, so nothing needs to be
        // nulled per element.
        racerSprites = null;
        playerIndicators = null;
        racerWhite = null;
        explosionFrames = null;
        speedBoostItemFrames = null;
        trailDropItemFrames = null;
        invincibilityItemFrames = null;
        decimator = null;
        lightningFrames = null;
        powerEmitter = null;
        powerEmitterCharging = null;
        laserBase = null;
        laserBaseOn = null;
        laserCannon = null;
        laserCannonOn = null;
        laserBeam = null;
        portal = null;

        // Paints are nulled too, so after release the object cannot be loaded or drawn with again;
        // a fresh instance is needed.
        basePaint = null;
        clearPaint = null;
        textPaint = null;
        textBgPaint = null;
        textBorderPaint = null;
        backgroundGridPaint = null;
        blueBackgroundGridPaint = null;
        wallPaint = null;
        classicWallPaint = null;
        trailPaintTop = null;
        trailPaintSide = null;
        playerIndicatorTextPaint = null;
        levelInfoTextPaint = null;
        scoreInfoTextPaint = null;
        aiDebugPaint = null;
        aiDebugOpenTilePaint = null;
        aiDebugClosedTilePaint = null;
        aiDebugPathPaint = null;
        fpsPaint = null;
    }
}
