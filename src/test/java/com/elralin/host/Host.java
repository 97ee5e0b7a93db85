package com.elralin.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone's part under Robolectric, shared by the start (Launch) and the tests: what Android, the
 * hardware and other apps would do for the app, and nothing more. The shadows are registered in
 * robolectric.properties.
 */
public final class Host {

	/** Android makes this folder at install; TimerFileHandler writes there through a relative path. */
	public static final File DATA = new File("data/data/com.elralin.funtimer");

	/** Sound length that every media source reports, in ms. */
	public static final int SOUND_MS = 2000;

	private Host() {
	}

	/** Installs the app afresh: an empty data folder, and media sources that play. */
	public static void install() {
		delete(DATA);
		DATA.mkdirs();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
	}

	public static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	/** Creates a view's surface at the given size, as the window manager does. */
	public static void showSurface(SurfaceView view, int width, int height) {
		Holder holder = (Holder) view.getHolder();
		holder.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
	}

	/** Takes the focus away and destroys the surface, as leaving the screen does. */
	public static void hideSurface(SurfaceView view) {
		view.onWindowFocusChanged(false);
		Holder holder = (Holder) view.getHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
	}

	/** What the surface last showed. */
	public static Bitmap screen(SurfaceView view) {
		return ((Holder) view.getHolder()).bitmap;
	}

	/** A SurfaceView whose holder draws into a bitmap, as a real surface would. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		private final Holder holder = new Holder();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		volatile Bitmap bitmap = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		final AtomicInteger frames = new AtomicInteger();

		@Override
		public Canvas lockCanvas() {
			frames.incrementAndGet();
			return new Canvas(bitmap);
		}
	}

	/** Waits (at most 10 s) until the view's drawing thread has locked its surface n more times. */
	public static void awaitFrames(SurfaceView view, int n) {
		AtomicInteger frames = ((Holder) view.getHolder()).frames;
		int target = frames.get() + n;
		long end = System.currentTimeMillis() + 10000;
		while (frames.get() < target) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the surface was not drawn");
			}
			Thread.yield();
		}
	}

	/** A media player that starts the player chained to it when it completes, as Android does. */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		private MediaPlayer next;

		@Implementation
		protected void setNextMediaPlayer(MediaPlayer next) {
			this.next = next;
		}

		@Override
		public void invokeCompletionListener() {
			if (next != null) {
				next.start();
			}
			super.invokeCompletionListener();
		}
	}

	/**
	 * The microphone: a started recorder writes sound bytes to its output file. Stopped before the
	 * clock moved, nothing was captured, and stop fails as the phone's does.
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		private long started;

		@Override
		@Implementation
		protected void stop() {
			if (SystemClock.uptimeMillis() == started) {
				throw new RuntimeException("stop failed: nothing was captured");
			}
			super.stop();
		}

		@Override
		@Implementation
		protected void start() {
			started = SystemClock.uptimeMillis();
			super.start();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(new byte[4096]);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
