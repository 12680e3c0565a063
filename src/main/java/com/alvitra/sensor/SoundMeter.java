/*
 * Wraps one MediaRecorder at a time. start creates, configures and starts it; getAmplitude polls
 * it; stop stops and releases it. A null mRecorder marks the idle state, which makes stop and
 * getAmplitude do nothing before start or after stop.
 */
package com.alvitra.sensor;

import android.media.MediaRecorder;

import com.alvitra.utility.FileUtil;

import java.io.IOException;

/**
 * Records the microphone to an AMR file in the app directory and reports the loudness while it
 * records.
 */
public class SoundMeter {

	private static final double AMPLITUDE_STEP = 2700.0;

	private MediaRecorder mRecorder = null;

	/**
	 * Starts recording into the named file; throws (e.g. without the record permission) when the
	 * recorder cannot start.
	 */
	public void start(String name) {
		mRecorder = new MediaRecorder();
		// MediaRecorder needs the source, then the format, then the encoder and the output file,
		// all before prepare; any other order throws IllegalStateException.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(FileUtil.getLocalFilePath(name));
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			// The recorder is released and cleared before rethrowing, so a failed prepare leaves
			// the meter idle and getAmplitude returns 0.
			mRecorder.release();
			mRecorder = null;
			throw new IllegalStateException(e);
		}
		mRecorder.start();
	}

	public void stop() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				// stop right after start has no data to write; the recorder is released anyway
			}
			// Release and clear even after a failed stop, so a second stop call finds nothing to
			// do.
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Loudness since the last call in steps of 2700 (0 to about 12); 0 when not recording.
	 */
	public double getAmplitude() {
		if (mRecorder != null) {
			// getMaxAmplitude gives the peak since its previous call, so each poll resets the
			// peak. For example, a peak of 13500 gives 5.0.
			return mRecorder.getMaxAmplitude() / AMPLITUDE_STEP;
		}
		return 0;
	}
}
