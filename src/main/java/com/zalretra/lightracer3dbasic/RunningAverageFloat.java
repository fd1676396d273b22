/*
 * Averages the most recent numFrames float samples held in a circular array, overwriting the
 * oldest sample once the array is full.
 */
package com.zalretra.lightracer3dbasic;

public class RunningAverageFloat {
	
	private float[] val_array;
	private int num_values;
	private int cur_index;
	public boolean isReady;
	
	public RunningAverageFloat(int numFrames) {
		val_array = new float[numFrames];
		num_values = numFrames;
		cur_index = 0;
		isReady = false;
	}
	
	public float calcAverage() {
		float sum = 0;
		for(float i : val_array) {
			sum += i;
		}
		// Divides by the full array size, so unfilled slots count as zero: samples 1 and 2 with
		// size 4 give 0.75.
		return sum/num_values;
	}
	
	public void addSample(float val_to_add) {
		val_array[cur_index] = val_to_add;
		cur_index++;
		if(cur_index == num_values) {
			if(!isReady)
				isReady = true;
			cur_index = 0;
		}
	}

}
