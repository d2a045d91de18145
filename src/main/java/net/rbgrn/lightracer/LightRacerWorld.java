/*
 * Holds one game's mutable state in public fields that the game thread and every game object read
 * and write each tick, with no locking here. A level is built by filling players, items,
 * mapObjects and decimator. clear() releases those objects and nulls the arrays before the next
 * level is built, while scores, level and match length are kept. getPlayer finds players by their
 * number field, not by their array position.
 */
package net.rbgrn.lightracer;

import java.util.Random;

import net.rbgrn.lightracer.items.LightRacerItem;
import net.rbgrn.lightracer.maps.MapObject;

/**
 * The state of a running game: everything the game thread, the players, items, map objects, AI
 * and decimator read and write on each tick. Fields are public and read directly for speed.
 * 
 * Network matches: RealtimeNetworkHost sends gameState, level, levels, p1Score..p3Score and
 * winningPlayerNumber plus each object's NetworkObjectData after every tick;
 * RealtimeNetworkClient writes them back here and replaces players, items, mapObjects and
 * decimator with the objects it received.
 */
public class LightRacerWorld {
	/**
	 * The random number generator shared by the whole game.
	 */
	public static final Random RNG = new Random();

	/* world size (the playing area below the 30px info bar) */
	public short width;
	public short height;

	/* size of the view the surface is shown in (touch coordinates are in this space) */
	public int viewportWidth;
	public int viewportHeight;

	/* offset of the view into the world, used to scroll (the ending sequence drives away) */
	public short viewX;
	public short viewY;

	/* objects of the world; null when there are none */
	public Player[] players;
	public LightRacerItem[] items;
	public MapObject[] mapObjects;
	public Decimator decimator;

	/* game state: 1 ready, 2 starting, 3 running, 5 round complete, 6 next level, 7 retry level,
	   8 achievements, 9 game over, 10 ending sequence */
	public byte gameState;

	/* the current level (or speed or round) and the number of rounds of a match */
	public int level;
	/**
	 * A match runs three rounds unless this is changed.
	 */
	public int levels = 3;

	/* tick clock in milliseconds: this tick, the last tick and the time between them */
	public long curTickMs;
	public long lastTickMs;
	public long tickDelta;

	/* state transition (intro, results) timing */
	public boolean stateTransitioning;
	public int stateTransitionTimeLeft;

	/* intro zoom onto the player */
	public float zoom = 1.0f;
	public boolean preZoomPause;

	/* the blinking arrow pointing at this device's player during the intro */
	public boolean showPlayerIndicator;
	public boolean isPlayerIndicatorBlinking;
	public int playerIndicatorBlinkTimeLeft;

	/* true draws a black screen instead of the world; set until the first level's intro, as there
	   is nothing to draw before a level is built */
	public boolean blackOut = true;

	/* number of the player who won the round, 0 for no winner */
	public int winningPlayerNumber;

	/* rounds won by each player in a match */
	public int p1Score;
	public int p2Score;
	public int p3Score;

	/**
	 * Gets the player with the given number (1 to 3).
	 * 
	 * @param number
	 *            the player number
	 * @return the player, or null if no player has that number
	 */
	public Player getPlayer(int number) {
		Player[] players = this.players;
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				// Players are matched on their number field, so player 2 need not sit at index 1;
				// entries must not be null, and the first match wins.
				if (players[i].number == number) {
					return players[i];
				}
			}
		}
		return null;
	}

	/**
	 * Releases and removes all players, items, map objects and the decimator and resets the view
	 * offset, ready for the next level to be built. Level, levels and match scores are kept.
	 */
	public void clear() {
		// Each object's release() is called before its reference is dropped, so what it holds is
		// freed here rather than left to the collector; a null array is how the world marks that
		// there are no objects.
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				players[i].release();
			}
		}
		players = null;

		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				items[i].release();
			}
		}
		items = null;

		if (mapObjects != null) {
			for (int i = 0; i < mapObjects.length; i++) {
				mapObjects[i].release();
			}
		}
		mapObjects = null;

		if (decimator != null) {
			decimator.release();
		}
		decimator = null;

		// Resetting the offset undoes any scrolling from an ending sequence before the next level
		// is drawn.
		viewX = 0;
		viewY = 0;
	}

	/**
	 * Frees everything the world holds.
	 */
	public void release() {
		// Releasing the world is the same as clearing it; level, scores and state fields stay as
		// they are.
		clear();
	}
}
