package net.rbgrn.lightracer.ai;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Random;

import net.rbgrn.lightracer.Collisions;
import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.LightRacerAI;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.Player;

/**
 * Keeps going straight unless blocked or a 10% roll triggers a turn. It then turns perpendicular,
 * usually towards its chosen opponent.
 */
public class EasyAI implements LightRacerAI
{
	@SuppressWarnings("unused")
	private static final String TAG = "EasyAI";
	
	@SuppressWarnings("unused")
	private static final boolean drawDebug = false;
	
	private static final float CHANGE_DIRECTION_PROBABILITY = 0.10f;
	
	// probability of turning towards the human player
	private static final float OPPONENT_SEEK_PERCENTAGE = 0.9f;

	private GameResources gameResources;

	private static final Random RNG = new Random();
	
	public Player playerAttached;
	
	private int nextDirection;
	
	// debug bitmap
	private Bitmap debugBitmap;

	// Canvas to bitmap
	private Canvas debugCanvas;
	
	public EasyAI(GameResources gameResources, LightRacerWorld world) 
	{
		this.gameResources = gameResources;
	}
	
	@Override
	public void update(Player player, LightRacerWorld world)
	{	
		int hx = 0;
		int hy = 0;
		Player[] players = world.players;
		
		// The human, players[0], is chased while alive. Otherwise AI number 2 chases players[2]
		// and number 3 chases players[1]. Any other case aims at (0,0).
		if(players[0].isAlive) //human player first
		{
			hx = players[0].x; 
			hy = players[0].y;
		}
		else if(player.number == 2 && players.length > 2) //next scheme is for two AIs
		{
			hx = players[2].x; 
			hy = players[2].y;
		}
		else if(player.number == 3)
		{
			hx = players[1].x; 
			hy = players[1].y;
		}
		
		int curDirection = player.curDirection;
		int sx = player.x;
		int sy = player.y;
		boolean isInvincible = player.isInvincible;
		int movementRate = player.movementRate;
		
		// test for a collision in the current direction (0 means free)
		int collision = Collisions.aiTestDirection(curDirection, sx, sy, movementRate, isInvincible, world);
		
		// if we can't go in current direction, find new direction
		if(collision != Collisions.NO_COLLISION)
		{
			// nextDirection is only replaced when a new choice is made. Otherwise the last choice,
			// initially 0, is returned again.
			nextDirection = aiChooseNewDirection(player.curDirection, player.x, player.y, hx, hy,
					player.movementRate, player.isInvincible, world);
		}
		// we can keep going in current direction, but lets choose to change direction anyways
		else
		{
			if((RNG.nextFloat() < CHANGE_DIRECTION_PROBABILITY))
			{
				nextDirection = aiChooseNewDirection(player.curDirection, player.x, player.y, hx, hy,
						player.movementRate, player.isInvincible, world);
			}
		}
	}

	/**
	 * Dumb method to determine which way to go in straight line to human player.
	 * 
	 * @param aix current x position of AI
	 * @param aiy current y position of AI
	 * @param hx human players x position
	 * @param hy human players y position
	 * @param bestDirection if true, it'll choose dir closest to player.
	 *  otherwise the direction along the other axis
	 * 
	 * @return int, number of dir game constant
	 */
	private int aiGetDirectionToHumanPlayer(int aix, int aiy, int hx, int hy, boolean bestDirection) 
	{
		int returnDir = LightRacerConstants.WEST; //some basic default

		int xFromPlayer = aix - hx;
		int yFromPlayer = aiy - hy;

		// A positive x offset maps to 4 and anything else to 3. A positive y offset maps to 1 and
		// anything else to 2.
		if(Math.abs(xFromPlayer) > Math.abs(yFromPlayer))
		{
			if(bestDirection)
			{
				if (xFromPlayer > 0) //+
					returnDir = LightRacerConstants.WEST;
				else //-
					returnDir = LightRacerConstants.EAST;
			}
			else
			{
				if (yFromPlayer > 0) //+
					returnDir = LightRacerConstants.NORTH;
				else //-
					returnDir = LightRacerConstants.SOUTH;
			}
		}
		else
		{
			if(bestDirection)
			{
				if (yFromPlayer > 0) //+
					returnDir = LightRacerConstants.NORTH;
				else //-
					returnDir = LightRacerConstants.SOUTH;
			}
			else
			{
				if (xFromPlayer > 0) //+
					returnDir = LightRacerConstants.WEST;
				else //-
					returnDir = LightRacerConstants.EAST;
			}
		}

		return returnDir;
	}
	
	//Chooses a new direction perpendicular to the current one,
	//either towards the human player or at random
	private int aiChooseNewDirection(int curDirection, int x, int y, 
			int hx, int hy, int movementRate, boolean isInvincible, LightRacerWorld world)
	{
		// contains two options which player can take at a time
		DecisionPathNode option1 = new DecisionPathNode();
		DecisionPathNode option2 = new DecisionPathNode();
		
		// the two directions perpendicular to the current direction
		if((curDirection != LightRacerConstants.NORTH) &&
			(curDirection != LightRacerConstants.SOUTH))
		{
			option1.direction = LightRacerConstants.NORTH;
			option2.direction = LightRacerConstants.SOUTH;
		}
		else
		{
			option1.direction = LightRacerConstants.EAST;
			option2.direction = LightRacerConstants.WEST; 
		}

		int returnDir;

		// check if we seek oppponent. if yes, we choose a route there.
		if(RNG.nextDouble() < OPPONENT_SEEK_PERCENTAGE)
		{
			// best direction towards the human player
			returnDir = aiGetDirectionToHumanPlayer(x, y, hx, hy, true);

			// and the direction towards the human player along the other axis
			int otherAxisDirection = aiGetDirectionToHumanPlayer(x, y, hx, hy, false);

			//is our preferred dir bad? if so, try the second direction
			if((option1.direction != returnDir && option2.direction != returnDir) 
					|| Collisions.aiTestDirection(returnDir, x, y, movementRate, isInvincible, world) != Collisions.NO_COLLISION)
			{	
				//is the second direction usable?
				if((option1.direction == otherAxisDirection || option2.direction == otherAxisDirection) 
						&& Collisions.aiTestDirection(otherAxisDirection, x, y, movementRate, isInvincible, world) == Collisions.NO_COLLISION)
					returnDir = otherAxisDirection;
				else //otherwise pick a random free option
				{
					// One option is tried at random. If it is blocked the other is returned, even
					// when that one is blocked too.
					if (RNG.nextDouble() < .5)
					{
						if(Collisions.aiTestDirection(option1.direction, x, y, movementRate, isInvincible, world) == Collisions.NO_COLLISION)
							returnDir = option1.direction;
						else
							returnDir = option2.direction;
					}
					else
					{
						if(Collisions.aiTestDirection(option2.direction, x, y, movementRate, isInvincible, world) == Collisions.NO_COLLISION)
							returnDir = option2.direction;
						else
							returnDir = option1.direction;
					}
				}
			}
		} else //no opponent consideration
		{
			if (RNG.nextDouble() < .5)
			{
				if(Collisions.aiTestDirection(option1.direction, x, y, movementRate, isInvincible, world) == Collisions.NO_COLLISION)
					returnDir = option1.direction;
				else
					returnDir = option2.direction;
			}
			else
			{
				if(Collisions.aiTestDirection(option2.direction, x, y, movementRate, isInvincible, world) == Collisions.NO_COLLISION)
					returnDir = option2.direction;
				else
					returnDir = option1.direction;
			}
		}
		
		return returnDir;
	}
	
	@Override
	public int getNextDirection() 
	{
		return nextDirection;
	}

	@Override
	public void drawDebug(Canvas canvas)
	{
		if(debugBitmap != null)
			canvas.drawBitmap(debugBitmap, 0, 0, gameResources.basePaint);
	}

	@Override
	public void reset() { }

	@Override
	public void setPlayerAttached(Player player) 
	{
		this.playerAttached = player;
	}
	
	@Override
	public void release()
	{
		gameResources = null;
		
		debugBitmap = null;
		debugCanvas = null;
	}
}
