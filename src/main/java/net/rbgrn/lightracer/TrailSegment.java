/*
 * Models one trail and its timed removal. remove() schedules a fade, and update(), called each
 * tick with the world's tickDelta, first counts down the delay. It then steps
 * pathRemovalFrameNumber from 0 to LAST_REMOVAL_FRAME at PATH_REMOVAL_FRAME_DELAY intervals and
 * finally marks the trail inactive. redrawPaths and playRemovalSound are flags that the owning
 * player reads and clears.
 */
package net.rbgrn.lightracer;

import java.util.ArrayList;

/**
 * One piece of a racer's light trail: the corner points it passes through (the racer's own
 * location closes the current trail). A trail can be removed after a delay; it then fades out in
 * frames of PATH_REMOVAL_FRAME_DELAY ms, each frame taking one pixel off its 3d side
 * (Player.drawFullTrail draws pathRemovalFrameNumber as the offset), and is inactive after the
 * last frame, when Player drops it from its list.
 */
public class TrailSegment {
	/* last frame of the fade: the side is gone and only the top line is drawn */
	private static final byte LAST_REMOVAL_FRAME = 4;

	/* last id handed out */
	private static short nextId = 0;

	/* id of the trail, unique within a game (used to match trails in network updates) */
	public short id;
	/* corner points */
	public ArrayList<Coordinate> path = new ArrayList<Coordinate>(10);
	/* false once the trail has faded out completely */
	public boolean isPathActive = true;
	/* true when the trail looks different and all trails must be redrawn */
	public boolean redrawPaths = false;
	/* -1 while not fading, then 0 to LAST_REMOVAL_FRAME */
	public byte pathRemovalFrameNumber = -1;
	/* ms until the fade starts, once removal is requested */
	public short pathRemovalTimeLeft = 0;
	/* ms until the next fade frame */
	public short nextPathRemovalFrameTime = 0;
	/* true once removal is requested */
	public boolean remove = false;
	/* set when the fade starts; the player plays the removal sound and clears it */
	public boolean playRemovalSound = false;
	/* marks a trail already handled in a pass over the trails (collisions, decimator) */
	public boolean visited = false;

	private GameResources gameResources;

	/**
	 * Creates a new trail starting at the given point.
	 */
	public TrailSegment(GameResources gameResources, int x, int y) {
		this.gameResources = gameResources;
		// Pre-increment makes the first id 1; the counter is static, so ids keep rising across all
		// trails made in the process.
		this.id = ++nextId;
		// The start point is the trail's first corner.
		path.add(new Coordinate(x, y));
	}

	/**
	 * Creates an empty trail with a known id, to be filled from network data.
	 */
	public TrailSegment(GameResources gameResources, short id) {
		this.gameResources = gameResources;
		// The path stays empty until network data fills it.
		this.id = id;
	}

	/**
	 * Requests removal of the trail: it starts fading after the given delay. A trail already
	 * fading keeps fading; a pending removal only gets sooner.
	 * 
	 * @param delay
	 *            ms to wait before the fade starts
	 */
	public void remove(int delay) {
		if (remove) {
			// Example: with a removal pending and 500 ms left, remove(200) shortens it to 200
			// while remove(800) is ignored. Once fading has begun (frame 0 or more), a new delay
			// has no effect.
			if (pathRemovalFrameNumber == -1 && delay < pathRemovalTimeLeft) {
				pathRemovalTimeLeft = (short) delay;
			}
			return;
		}
		remove = true;
		// The short cast means a delay must stay within short range.
		pathRemovalTimeLeft = (short) delay;
	}

	/**
	 * Advances the removal of the trail by the tick's time.
	 */
	public void update(LightRacerWorld world) {
		// There is nothing to do until removal is requested, and nothing after the fade has ended.
		if (!remove || !isPathActive) {
			return;
		}

		long tickDelta = world.tickDelta;
		if (pathRemovalFrameNumber == -1) {
			// The compound assignment narrows the long result back to short. Example: 100 ms left
			// and a 120 ms tick give -20, which clamps to 0 and starts frame 0.
			pathRemovalTimeLeft -= tickDelta;
			if (pathRemovalTimeLeft <= 0) {
				pathRemovalTimeLeft = 0;
				pathRemovalFrameNumber = 0;
				nextPathRemovalFrameTime = LightRacerConstants.PATH_REMOVAL_FRAME_DELAY;
				playRemovalSound = true;
				redrawPaths = true;
			}
		} else {
			nextPathRemovalFrameTime -= tickDelta;
			if (nextPathRemovalFrameTime <= 0) {
				// After frame 4's delay the trail goes inactive instead of stepping on, so the
				// whole fade lasts five frame delays, frames 0 through 4.
				if (pathRemovalFrameNumber >= LAST_REMOVAL_FRAME) {
					isPathActive = false;
				} else {
					pathRemovalFrameNumber++;
					nextPathRemovalFrameTime = LightRacerConstants.PATH_REMOVAL_FRAME_DELAY;
				}
				// Every frame change and the final deactivation change how the trail looks, so all
				// trails must be redrawn.
				redrawPaths = true;
			}
		}
	}
}
