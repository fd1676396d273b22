/*
 * Averages the most recent numFrames int samples held in a circular array, overwriting the oldest
 * sample once the array is full.
 */
package com.zalretra.lightracer3dbasic;

public class RunningAverageInt {
	
	private int[] val_array;
	private int num_values;
	private int cur_index;
	public boolean isReady;
	
	public RunningAverageInt(int numFrames) {
		val_array = new int[numFrames];
		num_values = numFrames;
		cur_index = 0;
		isReady = false;
	}
	
	public float calcAverage() {
		int sum = 0;
		for(int i : val_array) {
			sum += i;
		}
		// The cast applies to sum before dividing, so the division is done in float: a sum of 3
		// over 4 slots gives 0.75, not 0.
		return (float) sum/num_values;
	}
	
	public void addSample(int val_to_add) {
		val_array[cur_index] = val_to_add;
		cur_index++;
		if(cur_index == num_values) {
			if(!isReady)
				isReady = true;
			cur_index = 0;
		}
	}

}
