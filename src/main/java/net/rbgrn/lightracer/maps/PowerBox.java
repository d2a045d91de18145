/*
 * Builds a box of four power lines around a center point and acts as one map object for them:
 * collision checks succeed if any line is hit, update and sound calls go to every line, and
 * drawing layers the lines' emitters and lightning. The box's network record is the four line
 * records laid end to end in index order 0 to 3. getNetworkObjectData writes it and
 * update(NetworkObjectData) reads it back in that same order. A box made with the id-only
 * constructor has no lines until that network update creates them, so the update has to run before
 * initialize.
 */
package net.rbgrn.lightracer.maps;

import android.graphics.Canvas;
import android.graphics.Rect;

import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.multiplayer.NetworkObjectData;

public class PowerBox extends MapObject {
	
	/**
	 * Four PowerLine records of PowerLine.DATA_LENGTH (15) bytes each.
	 */
	private static final int DATA_LENGTH = 60;
	
	private PowerLine[] powerLines = new PowerLine[4];
	/**
	 * Eight slots because each of the four lines reports at most two bounds rects (its two
	 * emitters when not zapping); getBounds refills this array on every call.
	 */
	private Rect[] allBoundsRect = new Rect[8];
	private NetworkObjectData netData;
	private NetworkObjectData[] powerLineNetData = new NetworkObjectData[4];
	
	public PowerBox(int id) {
		this.id = id;
	}

	public PowerBox(int x, int y, int size, LightRacerWorld world, GameResources gameRes) {
		this.id = ++nextId;
		// Horizontal lines are stretched by the world's aspect ratio: for size 100 in a 480x320
		// world, xsize is 150. Adding MIN_BOUNDS to every length centers each line's end emitters
		// on the box corners: the 180-long top line spans x-90 to x+90, so its 30-wide emitters
		// center at x-75 and x+75, where the vertical lines sit.
		int xsize = (int) (size * ((float)world.width/world.height));
		//top horizontal line
		powerLines[0] = new PowerLine(x, y - (size / 2), xsize + PowerLine.MIN_BOUNDS, false, false, gameRes);
		//right vertical line
		powerLines[1] = new PowerLine((xsize / 2) + x, y, size + PowerLine.MIN_BOUNDS, true, false, gameRes);
		//bottom horizontal line
		powerLines[2] = new PowerLine(x, y + (size / 2), xsize + PowerLine.MIN_BOUNDS, false, true, gameRes);
		//left vertical line
		powerLines[3] = new PowerLine((xsize / -2) + x, y, size + PowerLine.MIN_BOUNDS, true, true, gameRes);
		
		initialize(gameRes, world);
	}
	
	/**
	 * Only lines not yet initialized are set up, so lines built by the full constructor are not
	 * reset, while lines created from network data get their bounds and graphics here.
	 */
	public void initialize(GameResources gameRes, LightRacerWorld world) {
		this.isInitialized = true;
		if(!powerLines[0].isInitialized) {powerLines[0].initialize(gameRes, world);}
		if(!powerLines[1].isInitialized) {powerLines[1].initialize(gameRes, world);}
		if(!powerLines[2].isInitialized) {powerLines[2].initialize(gameRes, world);}
		if(!powerLines[3].isInitialized) {powerLines[3].initialize(gameRes, world);}
	}

	public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
		for(PowerLine powerLine : powerLines) {
			if(powerLine.checkCollision(lastX, lastY, curX, curY)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkRectCollision(int left, int top, int right, int bottom) {
		for(PowerLine powerLine : powerLines) {
			if(powerLine.checkRectCollision(left, top, right, bottom)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas g) {
		// Three passes: idle emitters first, then charging or zapping emitters, then lightning for
		// those active lines. Lightning therefore lands over every emitter, and active emitters
		// land over idle ones where corners overlap.
		for (PowerLine powerLine : powerLines) {
			if (powerLine.action == PowerLine.ACTION_NONE
					|| powerLine.action == PowerLine.ACTION_IDLE) {
				powerLine.drawEmitters(g);
			}
		}
		
		for (PowerLine powerLine : powerLines) {
			if (powerLine.action == PowerLine.ACTION_CHARGING
					|| powerLine.action == PowerLine.ACTION_ZAPPING) {
				powerLine.drawEmitters(g);
			}
		}
		
		for (PowerLine powerLine : powerLines) {
			if (powerLine.action == PowerLine.ACTION_CHARGING
					|| powerLine.action == PowerLine.ACTION_ZAPPING) {
				powerLine.drawLightning(g);
			}
		}
	}

	@Override
	public void release() {
		if(powerLines != null) {
			for(PowerLine powerLine : powerLines) {
				powerLine.release();
			}
		}
		allBoundsRect = null;
		netData = null;
	}

	@Override
	public void restartSound() {
		for(PowerLine powerLine: powerLines) {
			powerLine.restartSound();
		}
	}

	@Override
	public void update(LightRacerWorld world) {
		for(PowerLine powerLine : powerLines) {
			powerLine.update(world);
		}
	}
	
	
	/**
	 * A line reports one rect while zapping and two otherwise. When all four report two, the
	 * shared 8-slot array itself is returned. With one line zapping, 7 slots are filled and copied
	 * into a new array of exactly 7.
	 */
	public Rect[] getBounds() {
		int targetIndex = 0;
		for(PowerLine powerLine : powerLines) {
			Rect[] boundsRects = powerLine.getBounds();
			int boundsCount = boundsRects.length;
			for(int i=0; i < boundsCount; i++) {
				allBoundsRect[targetIndex] = boundsRects[i];
				targetIndex++;
			}
		}
		if(targetIndex == allBoundsRect.length) {
			return allBoundsRect;
		}
		Rect[] actualBounds = new Rect[targetIndex];
		System.arraycopy(allBoundsRect, 0, actualBounds, 0, targetIndex);
		return actualBounds;
	}

	@Override
	public NetworkObjectData getNetworkObjectData() {
		if(netData == null) {
			netData = new NetworkObjectData((byte) 3, id, DATA_LENGTH);
		} else {
			netData.reset();
		}
		// Each line's bytes are appended in order 0 to 3, the same order update(NetworkObjectData)
		// reads them back.
		for(int i=0; i < 4; i++) {
			byte[] data = powerLines[i].getNetworkObjectData().objectData;
			netData.putByteArray(data, PowerLine.DATA_LENGTH);
		}
		return netData;
	}

	@Override
	public void update(NetworkObjectData mapObjData) {
		for(int i=0; i < 4; i++) {
			PowerLine powerLine;
			// Missing lines are created with their index as id; they stay uninitialized until
			// initialize runs.
			if(powerLines[i] == null) {
				powerLine = new PowerLine(i);
				powerLines[i] = powerLine;
			} else {
				powerLine = powerLines[i];
			}
			NetworkObjectData plnObjData;
			if(powerLineNetData[i] == null) {
				plnObjData = new NetworkObjectData((byte) 3, i, PowerLine.DATA_LENGTH);
				powerLineNetData[i] = plnObjData;
			} else {
				plnObjData = powerLineNetData[i];
			}
			// Each line's buffer is reused, so it is reset before the next PowerLine.DATA_LENGTH
			// bytes are copied out of the box's record and decoded by the line.
			plnObjData.reset();
			mapObjData.getByteArray(plnObjData.objectData, PowerLine.DATA_LENGTH);
			powerLine.update(plnObjData);
		}
	}

	@Override
	public byte getType() {
		return MapObject.TYPE_POWER_BOX;
	}

	

}
