/*
 * Keeps a fixed ring of samples: addSample overwrites the oldest, and calcAverage sums the whole
 * ring on each call.
 */
package net.rbgrn.lightracer;

/**
 * The average of the last n samples of a float value (used to smooth accelerometer readings).
 */
public class RunningAverageFloat {
	private final float[] samples;
	private int nextSample;
	/* true once n samples have been added */
	public boolean isReady;

	/**
	 * @param size
	 *            the number of samples averaged
	 */
	public RunningAverageFloat(int size) {
		samples = new float[size];
	}

	/**
	 * Adds a sample, replacing the oldest once the window is full.
	 */
	public void addSample(float sample) {
		samples[nextSample] = sample;
		nextSample++;
		// Example with size 3: after the third sample the index wraps to 0 and isReady turns true,
		// and the fourth sample replaces the first.
		if (nextSample == samples.length) {
			nextSample = 0;
			isReady = true;
		}
	}

	/**
	 * @return the average of the last n samples; read only once ready
	 */
	public float calcAverage() {
		// The sum is divided by the window size, not by the number of samples added, so before
		// isReady the unfilled slots count as 0.
		float sum = 0;
		for (int i = 0; i < samples.length; i++) {
			sum += samples[i];
		}
		return sum / samples.length;
	}
}
