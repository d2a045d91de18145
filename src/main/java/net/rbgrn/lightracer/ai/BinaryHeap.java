/*
 * Keeps AITiles in a 1-based array heap so deleteMin always yields the tile of lowest totalCost.
 * add sifts a new tile up from the end and deleteMin sifts the former last tile down from the
 * root. The parent of slot i is i/2 and its children are 2i and 2i+1. The array only grows, and
 * clear just nulls the used slots, so one instance can serve search after search.
 */
package net.rbgrn.lightracer.ai;

/**
 * A binary min-heap of AITiles ordered by totalCost: the open list of AStarBHeap. The array grows
 * as needed and is kept between searches, so a search makes no garbage.
 */
public class BinaryHeap
{
	private static final int DEFAULT_CAPACITY = 64;

	private AITile[] heap; // heap[1] is the root; heap[0] is unused
	private int size;

	public BinaryHeap()
	{
		heap = new AITile[DEFAULT_CAPACITY + 1];
	}

	/**
	 * Adds a tile.
	 */
	public void add(AITile tile)
	{
		// The next slot is size+1, so the array is full when that index equals its length. For
		// example, 64 tiles in a 65-slot array double it to 130 slots before the 65th is stored.
		if (size + 1 == heap.length)
		{
			AITile[] bigger = new AITile[heap.length * 2];
			System.arraycopy(heap, 0, bigger, 0, heap.length);
			heap = bigger;
		}

		// sift up from the new last slot
		AITile[] heap = this.heap;
		int hole = ++size;
		float cost = tile.totalCost;
		// Instead of swapping, parents are moved down into the hole until the new cost is no
		// longer strictly smaller. For example, a tile entering slot 5 is compared with slot 2,
		// then slot 1. Ties stay below their parent.
		while (hole > 1 && cost < heap[hole / 2].totalCost)
		{
			heap[hole] = heap[hole / 2];
			hole /= 2;
		}
		heap[hole] = tile;
	}

	/**
	 * Removes and returns the tile of lowest totalCost.
	 * 
	 * @return the tile, or null if the heap is empty
	 */
	public AITile deleteMin()
	{
		if (size == 0)
		{
			return null;
		}

		AITile[] heap = this.heap;
		AITile min = heap[1];
		AITile last = heap[size];
		// Clearing the vacated slot stops the array from keeping a reference to the moved tile.
		heap[size] = null;
		size--;

		if (size > 0)
		{
			// sift the last tile down from the root
			int hole = 1;
			float cost = last.totalCost;
			while (hole * 2 <= size)
			{
				int child = hole * 2;
				// child != size means a right child exists. The smaller of the two children is the
				// one that may rise into the hole.
				if (child != size && heap[child + 1].totalCost < heap[child].totalCost)
				{
					child++;
				}
				if (heap[child].totalCost < cost)
				{
					heap[hole] = heap[child];
					hole = child;
				}
				else
				{
					break;
				}
			}
			heap[hole] = last;
		}

		return min;
	}

	/**
	 * Removes all tiles.
	 */
	public void clear()
	{
		AITile[] heap = this.heap;
		// Only slots 1..size can hold tiles, so nulling them is enough to drop every reference.
		for (int i = 1; i <= size; i++)
		{
			heap[i] = null;
		}
		size = 0;
	}
}
