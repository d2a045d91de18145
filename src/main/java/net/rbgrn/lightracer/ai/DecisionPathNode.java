package net.rbgrn.lightracer.ai;

/**
 * One of the two turn choices EasyAI weighs. Directions 1 and 2 share one axis, and 3 and 4 the
 * other.
 */
public class DecisionPathNode
{
	public int direction;
	
	//if true, can move in this direction, otherwise, blacklisted (wall or trail)
	public boolean open;
}
