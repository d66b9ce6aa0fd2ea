// Stand-in for the Nokia sound API's Sound, a device no registry serves: it keeps its state
// (playing for the sound's length, then stopped) and makes no noise.
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private final long lengthMillis;
	private long endTime;
	private int gain = 255;

	public Sound(byte[] data, int type) {
		// a WAV file: bytes per second at offset 28, audio after the 44-byte header
		int byteRate = data.length > 44 ? (data[28] & 255 | (data[29] & 255) << 8
				| (data[30] & 255) << 16 | (data[31] & 255) << 24) : 0;
		lengthMillis = byteRate > 0 ? (data.length - 44) * 1000L / byteRate : 0;
	}

	public Sound(int freq, long duration) {
		lengthMillis = duration;
	}

	public int getState() {
		return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
	}

	public void setGain(int gain) {
		if (gain < 0 || gain > 255) {
			throw new IllegalArgumentException();
		}
		this.gain = gain;
	}

	public void play(int loop) {
		endTime = System.currentTimeMillis() + lengthMillis * Math.max(loop, 1);
	}

	public void stop() {
		endTime = 0;
	}
}
