/*
 * Fills a LightRacerWorld for a multiplayer game, a speed trial or a numbered solo level. Each
 * builder picks the player count, speed and start layout, sets world.players through
 * createPlayers, then sets world.mapObjects through applyMap. Opponent input comes from createAI,
 * chosen by a difficulty constant, or in multiplayer from per-slot states that pick an AI type, an
 * empty slot or a remote source passed in. The human input and game resources given to the
 * constructor go to every player and map object built, until release clears them.
 */
package net.rbgrn.lightracer;

import net.rbgrn.lightracer.ai.EasyAI;
import net.rbgrn.lightracer.ai.MediumHardAI;
import net.rbgrn.lightracer.maps.LaserSweep;
import net.rbgrn.lightracer.maps.MapObject;
import net.rbgrn.lightracer.maps.Portal;
import net.rbgrn.lightracer.maps.PowerBox;
import net.rbgrn.lightracer.maps.PowerLine;
import net.rbgrn.lightracer.multiplayer.MultiplayerGameConfiguration;

public class LevelBuilder
{
	private HumanInputSource humanInput = null;
	private GameResources gameResources = null;
	
	public LevelBuilder(HumanInputSource humanInput, GameResources gameResources)
	{
		this.humanInput = humanInput;
		this.gameResources = gameResources;
	}
	
	/**
	 * States 0 and 1 leave a slot empty, 2 to 4 put an AI there, and any other value keeps the
	 * remote source passed in; only non-empty slots add to numPlayers. For example, P2 state 2
	 * with P3 state 0 gives numPlayers 2, isource2 an EasyAI and isource3 null. A level outside 0
	 * to 6 sets neither players nor map.
	 */
	public void buildMultiplayerLevel(MultiplayerGameConfiguration game, LightRacerWorld world, PlayerInputSource remoteSource2, PlayerInputSource remoteSource3)
	{
		int numPlayers = 1;
		if (game.getP2State() != 0 && game.getP2State() != 1)
		{
			numPlayers++;
		}
		if (game.getP3State() != 0 && game.getP3State() != 1)
		{
			numPlayers++;
		}
		int speed = game.getSpeed();
		
		PlayerInputSource isource2 = remoteSource2;
		PlayerInputSource isource3 = remoteSource3;
		
		if (game.getP2State() == 2) // easy
		{
			isource2 = new EasyAI(gameResources, world);
		}
		else if (game.getP2State() == 3) // med hard
		{
			isource2 = new MediumHardAI(gameResources, world, false, false);
		}
		else if (game.getP2State() == 4) // med hard aggro
		{
			isource2 = new MediumHardAI(gameResources, world, true, false);
		}
		else if (game.getP2State() == 0)
		{
			isource2 = null;
		}
		else if (game.getP2State() == 1)
		{
			isource2 = null;
		}
		
		if (game.getP3State() == 2) // easy
		{
			isource3 = new EasyAI(gameResources, world);
		}
		else if (game.getP3State() == 3) // med hard	
		{
			isource3 = new MediumHardAI(gameResources, world, false, false);
		}
		else if (game.getP3State() == 4) // med hard aggro
		{
			isource3 = new MediumHardAI(gameResources, world, true, false);
		}
		else if (game.getP3State() == 0)
		{
			isource3 = null;
		}
		else if (game.getP3State() == 1)
		{
			isource3 = null;
		}
		
		// Levels 0, 4 and 5 depend on the headcount. With two players, level 0 starts them facing
		// each other across the width, and levels 4 and 5 put both in the bottom row; with any
		// other count these levels use the default vertical layout.
		if (game.getLevel() == 0)
		{
			if (numPlayers == 2)
			{
				createPlayers(numPlayers, speed, false, false, isource2, isource3, world);
			}
			else
			{
				createPlayers(numPlayers, speed, false, true, isource2, isource3, world);
			}
			applyMap(LightRacerConstants.MAP_PLAIN, world);
		}
		else if (game.getLevel() == 1)
		{
			createPlayers(numPlayers, speed, false, true, isource2, isource3, world);
			applyMap(LightRacerConstants.MAP_HORIZ_POWER, world);
		}
		else if (game.getLevel() == 2)
		{
			createPlayers(numPlayers, speed, false, false, isource2, isource3, world);
			applyMap(LightRacerConstants.MAP_VERT_POWER, world);
		}
		else if (game.getLevel() == 3)
		{
			createPlayers(numPlayers, speed, false, true, isource2, isource3, world);
			applyMap(LightRacerConstants.MAP_POWER_BOX, world);
		}
		else if (game.getLevel() == 4)
		{
			if (numPlayers == 2)
			{
				createPlayers(numPlayers, speed, true, true, isource2, isource3, world);
			}
			else
			{
				createPlayers(numPlayers, speed, false, true, isource2, isource3, world);
			}
			applyMap(LightRacerConstants.MAP_POWER_CROSS, world);
		}
		else if (game.getLevel() == 5)
		{
			if (numPlayers == 2)
			{
				createPlayers(numPlayers, speed, true, true, isource2, isource3, world);
			}
			else
			{
				createPlayers(numPlayers, speed, false, true, isource2, isource3, world);
			}
			applyMap(LightRacerConstants.MAP_LASER_SWEEP, world);
		}		
		else if (game.getLevel() == 6)
		{
			createPlayers(numPlayers, speed, false, true, isource2, isource3, world);
			applyMap(LightRacerConstants.MAP_PORTALS, world);
		}
	}
	
	/**
	 * world.level is passed in the speed position, so the trial level number becomes the racers'
	 * speed, while difficulty only chooses the AI. All opponents share one difficulty, and every
	 * player starts in the bottom row on a plain map.
	 */
	public void buildSpeedTrialLevel(int difficulty, LightRacerWorld world, int cpuPlayers)
	{
		int levelNum = world.level;
		
		createPlayers(cpuPlayers + 1, difficulty, levelNum, true, true, world);
		applyMap(LightRacerConstants.MAP_PLAIN, world);
	}
	
	/**
	 * Levels 1 to 10 each fix a player count of 2 or 3, a speed from 1 to 3 and a map; any other
	 * world.level leaves the world untouched.
	 */
	public void buildSoloLevel(int difficulty, LightRacerWorld world)
	{
		int levelNum = world.level;
		if (levelNum == 1)
		{
			createPlayers(2, difficulty, 1, false, false, world);
			applyMap(LightRacerConstants.MAP_PLAIN, world);
		}
		else if (levelNum == 2)
		{
			createPlayers(2, difficulty, 2, false, true, world);
			applyMap(LightRacerConstants.MAP_HORIZ_POWER, world);
		}
		else if (levelNum == 3)
		{
			createPlayers(3, difficulty, 2, false, true, world);
			applyMap(LightRacerConstants.MAP_PLAIN, world);
		}
		else if (levelNum == 4)
		{
			createPlayers(2, difficulty, 2, false, false, world);
			applyMap(LightRacerConstants.MAP_VERT_POWER, world);
		}
		else if (levelNum == 5)
		{
			createPlayers(3, difficulty, 3, false, true, world);
			applyMap(LightRacerConstants.MAP_POWER_BOX, world);
		}
		else if (levelNum == 6)
		{
			createPlayers(2, difficulty, 3, false, true, world);
			applyMap(LightRacerConstants.MAP_LASER_SWEEP, world);
		}
		else if (levelNum == 7)
		{
			createPlayers(3, difficulty, 3, false, true, world);
			applyMap(LightRacerConstants.MAP_LASER_SWEEP, world);
		}
		else if (levelNum == 8)
		{
			createPlayers(2, difficulty, 3, false, true, world);
			applyMap(LightRacerConstants.MAP_POWER_CROSS, world);
		}
		else if (levelNum == 9)
		{
			createPlayers(3, difficulty, 3, false, true, world);
			applyMap(LightRacerConstants.MAP_POWER_CROSS, world);
		}
		else if (levelNum == 10)
		{
			createPlayers(2, difficulty, 3, true, true, world);
			applyMap(LightRacerConstants.MAP_PORTALS, world);
		}
	}
	
	/**
	 * MAP_PLAIN and any unlisted value leave world.mapObjects as it was, so a plain map keeps
	 * whatever the world already holds. Every other map replaces the array with new objects sized
	 * from the world's width and height.
	 */
	public void applyMap(int map, LightRacerWorld world)
	{
		if (map == LightRacerConstants.MAP_VERT_POWER)
		{
			world.mapObjects = new MapObject[1];
			world.mapObjects[0] = new PowerLine(world.width/2, world.height/2, 340, true, false, gameResources);
		}
		else if (map == LightRacerConstants.MAP_HORIZ_POWER)
		{
			world.mapObjects = new MapObject[1];
			world.mapObjects[0] = new PowerLine(world.width/2, world.height/2, 240, false, false, gameResources);
		}
		else if (map == LightRacerConstants.MAP_POWER_BOX)
		{
			world.mapObjects = new MapObject[1];
			world.mapObjects[0] = new PowerBox(world.width/2, world.height/2, 250, world, gameResources);
		}
		else if (map == LightRacerConstants.MAP_POWER_CROSS)
		{
			world.mapObjects = new MapObject[2];
			world.mapObjects[0] = new PowerLine(world.width/2, world.height/2, 380, true, false, gameResources);
			world.mapObjects[1] = new PowerLine(world.width/2, world.height/2, 280, false, false, gameResources);
		}
		else if (map == LightRacerConstants.MAP_LASER_SWEEP)
		{
			world.mapObjects = new MapObject[1];
			world.mapObjects[0] = new LaserSweep(world.width/2, world.height/2, world, gameResources);
		}
		else if (map == LightRacerConstants.MAP_PORTALS)
		{
			world.mapObjects = new MapObject[2];
			world.mapObjects[0] = new Portal(world.width / 2, 100, true, world, gameResources);
			world.mapObjects[1] = new Portal(world.height / 2, 100, false, world, gameResources);
		}
	}
	
	/**
	 * An AI is created only for the slots that numPlayers reaches, so a one-player call passes two
	 * null sources; createAI gives null for an unknown difficulty.
	 */
	private void createPlayers(int numPlayers, int difficulty, int speed, boolean fourCorners, boolean verticalCenter, LightRacerWorld world)
	{
		PlayerInputSource isource2 = null;
		PlayerInputSource isource3 = null;
		
		if (numPlayers > 1)
		{
			isource2 = createAI(difficulty, world);
		}
		
		if (numPlayers > 2)
		{
			isource3 = createAI(difficulty, world);
		}
		
		createPlayers(numPlayers, speed, fourCorners, verticalCenter, isource2, isource3, world);
	}
	
	/**
	 * The human always goes into players[0] as number 1 with humanInput. The rest are placed by
	 * one of four layouts chosen by verticalCenter and fourCorners, and the new array replaces
	 * world.players.
	 */
	private void createPlayers(int numPlayers, int speed, boolean fourCorners, boolean verticalCenter, PlayerInputSource isource2, PlayerInputSource isource3, LightRacerWorld world)
	{
		Player[] players = new Player[numPlayers];
		
		// easier to access these directly
		int mPlayAreaWidth = world.width;
		int mPlayAreaHeight = world.height;
		
		if (verticalCenter)
		{
			// Vertical layouts keep a fifth of the height as margin: on a height of 800 the bottom
			// row is at y 640 and the top row at y 160.
			int padding = (mPlayAreaHeight / 5);
			
			if (fourCorners)
			{
				// Every player shares the bottom row facing north, spaced by width/(n+1): width
				// 480 with three players gives 120, so x is 120, 240 and 360. The division happens
				// before the multiplication, so any remainder is dropped before scaling.
				players[0] = new Player(mPlayAreaWidth / (numPlayers + 1), mPlayAreaHeight - padding, 1, speed, LightRacerConstants.NORTH, humanInput, gameResources);
				
				for (int player = 1; player < numPlayers; player++)
				{
					int number = player + 1;
					int slot = isource2 == null ? number + 1 : number;
					// The second player gets isource2 and every later one gets isource3, so more
					// than three players would share one source. With slot 2 empty, the one
					// opponent is slot 3's player, with its number and source.
					players[player] = new Player(mPlayAreaWidth / (numPlayers + 1) * number, mPlayAreaHeight - padding, slot, speed, LightRacerConstants.NORTH, slot == 2 ? isource2 : isource3, gameResources);
				}
			}
			else
			{
				// The human starts at bottom centre facing north, and opponents start in the top
				// row facing south at width/n steps. With width 480, two players put the opponent
				// at x 240, straight opposite, and three players put them at x 160 and 320.
				players[0] = new Player(mPlayAreaWidth / 2, mPlayAreaHeight - padding, 1, speed, LightRacerConstants.NORTH, humanInput, gameResources);
				
				for (int player = 1; player < numPlayers; player++)
				{
					int number = player + 1;					
					int slot = isource2 == null ? number + 1 : number;
					players[player] = new Player(mPlayAreaWidth / numPlayers * player, padding, slot, speed, LightRacerConstants.SOUTH, slot == 2 ? isource2 : isource3, gameResources);
				}
			}
		}
		else // horizontal center
		{
			// Horizontal layouts take the margin from the width instead.
			int horizontalPadding = (mPlayAreaWidth / 5); // same padding
			
			if (fourCorners)
			{
				// Everyone starts in the left column facing east, at height/(n+1) times the player
				// number: height 800 with three players gives y 200, 400 and 600.
				players[0] = new Player(horizontalPadding, mPlayAreaHeight / (numPlayers + 1), 1, speed, LightRacerConstants.EAST, humanInput, gameResources);
				
				for (int player = 1; player < numPlayers; player++)
				{
					int number = player + 1;
					int slot = isource2 == null ? number + 1 : number;
					players[player] = new Player(horizontalPadding, number * (mPlayAreaHeight / (numPlayers + 1)), slot, speed, LightRacerConstants.EAST, slot == 2 ? isource2 : isource3, gameResources);
				}
			}
			else 
			{
				// The human starts at the left middle facing east, and opponents start in the
				// right column facing west at height/n steps. With two players and height 800 the
				// opponent is at y 400, level with the human.
				players[0] = new Player(horizontalPadding, mPlayAreaHeight / 2, 1, speed, LightRacerConstants.EAST, humanInput, gameResources);
				
				for (int player = 1; player < numPlayers; player++)
				{
					int number = player + 1;
					int slot = isource2 == null ? number + 1 : number;
					players[player] = new Player(mPlayAreaWidth - horizontalPadding, player * (mPlayAreaHeight / numPlayers), slot, speed, LightRacerConstants.WEST, slot == 2 ? isource2 : isource3, gameResources);
				}
			}
		}
		
		world.players = players;
	}
	
	/**
	 * Medium and hard both build MediumHardAI and differ only in the first flag; the last flag is
	 * true here, while multiplayer slots pass false. Any other difficulty returns null, which is
	 * then given to the player as its input.
	 */
	private LightRacerAI createAI(int difficulty, LightRacerWorld world)
	{
		LightRacerAI ret = null;
		if (difficulty == LightRacerConstants.DIFFICULTY_EASY)
		{
			ret = new EasyAI(gameResources, world);
		}
		else if (difficulty == LightRacerConstants.DIFFICULTY_MEDIUM)
		{
			ret = new MediumHardAI(gameResources, world, false, true);
		}
		else if (difficulty == LightRacerConstants.DIFFICULTY_HARD)
		{
			ret = new MediumHardAI(gameResources, world, true, true);
		}
		
		return ret;
	}
	
	/**
	 * After this the builder holds null references, so any later build would hand null resources
	 * and input to new players and maps.
	 */
	public void release()
	{
		this.humanInput = null;
		this.gameResources = null;
	}
}
