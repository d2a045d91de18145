/*
 * A PlayerInputSource that also takes player updates, canvas debug drawing and release.
 */
package net.rbgrn.lightracer;

import android.graphics.Canvas;

public interface LightRacerAI extends PlayerInputSource
{
	public void update(Player player, LightRacerWorld world);
	public void drawDebug(Canvas canvas);
	public void release();
}
