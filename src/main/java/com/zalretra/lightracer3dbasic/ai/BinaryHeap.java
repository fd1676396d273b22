package com.zalretra.lightracer3dbasic.ai;

import java.util.Arrays;

/**
 * The A* open list: a min-heap of tiles ordered by compareTo (total cost), kept in an array that
 * grows as needed and is reused between searches.
 */
public class BinaryHeap {
	
	private AITile[] heap = new AITile[64];
	/**
	 * heap[0 .. size-1] keeps each parent <= its children; slots from size on are null.
	 */
	private int size;
	
	public void clear() {
		// Only used slots are cleared, and the array keeps its grown length.
		Arrays.fill(heap, 0, size, null);
		size = 0;
	}
	
	public void add(AITile tile) {
		if (size == heap.length) {
			// Doubles when full, e.g. 64 to 128.
			heap = Arrays.copyOf(heap, size * 2);
		}
		int i = size++;
		// sift up
		while (i > 0) {
			int parent = (i - 1) / 2;
			// <= stops at an equal cost, so a new tile sits below tiles of the same cost.
			if (heap[parent].compareTo(tile) <= 0)
				break;
			heap[i] = heap[parent];
			i = parent;
		}
		heap[i] = tile;
	}
	
	/**
	 * Removes and returns the tile with the lowest total cost, or null when the heap is empty.
	 */
	public AITile deleteMin() {
		if (size == 0)
			return null;
		AITile min = heap[0];
		AITile last = heap[--size];
		heap[size] = null;
		if (size > 0) {
			// sift down
			int i = 0;
			while (true) {
				int child = 2 * i + 1;
				if (child >= size)
					break;
				// The smaller child moves up, so the moved tile ends above both children.
				if (child + 1 < size && heap[child + 1].compareTo(heap[child]) < 0)
					child++;
				if (last.compareTo(heap[child]) <= 0)
					break;
				heap[i] = heap[child];
				i = child;
			}
			heap[i] = last;
		}
		return min;
	}
}
