/*
 * The base type for scripted sequences the game thread drives: init once on entry, update on each
 * later tick, and release when done.
 */
package net.rbgrn.lightracer;

/**
 * A scripted sequence the game thread runs instead of play (state 10): init once when the state
 * is entered, then update on every later tick.
 */
public abstract class ActionSequence {
	public abstract void init(LightRacerGameThread gameThread, LightRacerWorld world);

	public abstract void update(LightRacerGameThread gameThread, LightRacerWorld world);

	public abstract void release();
}
