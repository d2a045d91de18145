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
		if (nextSample == samples.length) {
			nextSample = 0;
			isReady = true;
		}
	}

	/**
	 * @return the average of the samples so far (of all n once ready)
	 */
	public float calcAverage() {
		int count = isReady ? samples.length : nextSample;
		if (count == 0) {
			return 0;
		}
		float sum = 0;
		for (int i = 0; i < count; i++) {
			sum += samples[i];
		}
		return sum / count;
	}
}
