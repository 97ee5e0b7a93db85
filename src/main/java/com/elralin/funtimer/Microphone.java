/*
 * Wraps MediaRecorder to record from the microphone into a file path, which is /dev/null by
 * default so nothing is kept, and to read the peak amplitude. start builds and starts a recorder
 * only when none exists. If prepare or start throws, it falls back once to the default format and
 * encoder. stop and every failure path release the recorder and set it to null, so a later start
 * builds a new one. getAmplitude returns 0 unless the recorder started.
 */
package com.elralin.funtimer;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

public class Microphone {
	
	private static final boolean FUNCDEBUG = Const.DEBUG;
	
	/**
	 * A path set through setFilename is used only by the next recorder that start builds.
	 */
	String gRecordedFilepath = "/dev/null";
	
	private MediaRecorder gRecorder = null;
	/**
	 * True only after recorder.start succeeded. getAmplitude reads it to return 0 otherwise.
	 */
	private boolean gMicStarted = false;
	
	
	Microphone() {
		 if (FUNCDEBUG) Log.d(Const.TAG, "Microphone (): started");
	}
		
	public void start() {
		start(MediaRecorder.OutputFormat.THREE_GPP, MediaRecorder.AudioEncoder.AMR_NB, true);
	}
	
	public void start(int outputFormat, int audioEncoder, boolean secondTry) {
		// While a recorder exists, further calls do nothing.
		if (gRecorder == null) {
			
			gRecorder = new MediaRecorder();
		    
			gRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				
		    gRecorder.setOutputFormat(outputFormat);
		    gRecorder.setAudioEncoder(audioEncoder);
	
		    gRecorder.setOutputFile(gRecordedFilepath); 
		    
		    try {
				gRecorder.prepare();
			} catch (IllegalStateException e) {
				gMicStarted = false;
				if (gRecorder != null) {
					gRecorder.release();
					gRecorder = null;
				}
				// Only the first call passes secondTry as true and the retry passes false, so
				// there are at most two attempts.
				if (secondTry)
					// retry once with the default format and encoder
					start(MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT, false);
				else if (FUNCDEBUG) Log.e(Const.TAG, "Microphone start() IllegalStateException 2", e);
		        return;
			} catch (IOException e) {
				gMicStarted = false;
				if (gRecorder != null) {
					gRecorder.release();
					gRecorder = null;
				}
				if (secondTry)
					// retry once with the default format and encoder
					start(MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT, false);
				else if (FUNCDEBUG) Log.e(Const.TAG, "Microphone start() IOException 2", e);
		        return;
			}
		        
			try {
				gRecorder.start();
			}catch (IllegalStateException e) {
				gMicStarted = false;
				if (gRecorder != null) {
					gRecorder.release();
					gRecorder = null;
				}
				if (secondTry)
					// retry once with the default format and encoder
					start(MediaRecorder.OutputFormat.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT, false);
				else if (FUNCDEBUG) Log.e(Const.TAG, "Microphone start() IllegalStateException 3", e);
		        return;
			}
			
			gMicStarted = true;
			if (FUNCDEBUG) Log.d(Const.TAG, "Microphone start: started");
		}
	}
	
	public void stop() {
		gMicStarted = false;
		try {
			if (gRecorder != null) {
				// Stopping before any audio was captured throws a RuntimeException, which is
				// handled below.
				gRecorder.stop();
				gRecorder.release();
				gRecorder = null;
			}
		} catch (RuntimeException e) {
			// Stopped before anything was captured: the recorder is released all the same, so the
			// microphone is free and the next start builds a fresh one.
			if (gRecorder != null) {
				gRecorder.release();
				gRecorder = null;
			}
		}
	}
	
	public void setFilename(String filepath) {
		gRecordedFilepath = filepath;
	}
	
	public double getAmplitude() {
		if (!gMicStarted) {
			return 0;
		}

		double amp = 0;
		try {
			if (gRecorder != null) {
				// Peak amplitude sampled since the previous call; a recorder in the wrong state
				// gives 0 through the catch.
				amp = gRecorder.getMaxAmplitude();
			}
		} catch (IllegalStateException e) {
			amp = 0;
		}
		return amp;
	}
}
