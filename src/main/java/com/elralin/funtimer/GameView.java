/*
 * Runs a countdown timer drawn as a clock on a SurfaceView. A background loop measures elapsed
 * time each frame, subtracts it from the timer and draws either the clock or a digit editor for
 * setting minutes and seconds. Touches are tracked for up to two fingers and turned into taps when
 * a finger lifts: tap the clock to start, pause or, with a quick second tap, reset it; tap the
 * buttons to toggle the ticking sound or open the editor; tap the editor boxes to change the
 * digits and confirm or cancel. The timer value, the mode and the media players live in view
 * fields and in gTransient, and both the UI thread and the drawing thread read and write them. The
 * surface callbacks set the order of the lifecycle: creation loads audio, measures the canvas and
 * starts the loop; destruction stops and joins the loop, then releases audio.
 */
package com.elralin.funtimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
	
	public final static boolean FUNCDEBUG = false;

	public final static boolean SYNCDEBUG = false;
	
	/**
	 * These state values serve two fields: gThreadMode, which decides whether frames are drawn,
	 * and gTimerState, which decides whether the countdown advances.
	 */
	public final static int STATE_NONE = 0;

	public final static int STATE_PAUSED = 1;

	public final static int STATE_RUNNING = 2;

	/**
	 * The run loop draws only MODE_TIMER and MODE_EDIT_TIME; any other mode falls to its default
	 * branch and nothing is drawn.
	 */
	public final static int MODE_TIMER = 0;

	public final static int MODE_EDIT_TIME = 1;

	public final static int MODE_EDIT_IMAGE = 2;

	/**
	 * The run loop and HandleTouchUp read this mode. SetTimeEditMode, onBackPressed and the
	 * editor's done and cancel boxes change it.
	 */
	private int gMode = MODE_TIMER;

	/**
	 * Runs the frame loop and also holds the timer controls that the view calls from the UI
	 * thread; its state is mostly the outer view's fields.
	 */
	class GameThread extends Thread {

		private SurfaceHolder gSurfaceHolder;
		private Context gContext;

		/**
		 * The loop in run repeats while this is true; surfaceDestroyed clears it and then joins
		 * the thread.
		 */
		private boolean gRun = false;

		/**
		 * Frames are updated and drawn only while this is STATE_RUNNING; doStart and pause switch
		 * it.
		 */
		private int gThreadMode = STATE_NONE;

		/**
		 * Filled from string resources in Initialise_Thread and drawn over the clock while the
		 * timer is not running.
		 */
		private String gTapText1 = "";
		private String gTapText2 = "";

		public GameThread(SurfaceHolder surfaceHolder, Context context,
				Handler handler) {

			gSurfaceHolder = surfaceHolder;
			gContext = context;
		}

		public void SetAdStatus(Boolean setting) {

			gAdvertLoaded = setting;
		}

		/**
		 * ExitApp, the screen-timeout methods and LoadSettings cast this activity to
		 * FunTimerDisplay and do nothing while it is null.
		 */
		public void SetActivity(Activity thisActivity) {

			gTransient.ThisActivity = thisActivity;
			
		}

		public void ExitApp() {

			if (gTransient.ThisActivity != null) {

				((FunTimerDisplay) gTransient.ThisActivity).ShutDown();

			}

		}

		public void DisableScreenTimeout() {

			if (gTransient.ThisActivity != null) {
				// Both the drawing thread (timer expiry) and the UI thread (taps) reach these
				// activity calls, so they are serialised on Const.SYNC_WAKE.
				synchronized (Const.SYNC_WAKE) {

					((FunTimerDisplay) gTransient.ThisActivity).DisableScreenTimeout();
				}

			}

		}

		public void EnableScreenTimeout() {

			if (gTransient.ThisActivity != null) {
				synchronized (Const.SYNC_WAKE) {

					((FunTimerDisplay) gTransient.ThisActivity).EnableScreenTimeout();
				}

			}

		}

		/**
		 * Clears gMovingToBackground so drawing resumes, and lets frames run again. If pause saw a
		 * running timer, it restarts the timer.
		 */
		public void doStart(boolean restore) {

			gMovingToBackground = false;

			if (gThreadMode != STATE_RUNNING) {

				setState(STATE_RUNNING);
			}

			if (gRestartWhenReturn == true) {

				// Rewinding gLastTimeStamp to the stamp saved at pause makes the next frame's
				// elapsed time cover the whole time in the background, and gJumpTimediff lets that
				// one frame skip the 5 second cap in run. For example, 30 s away removes 30000 ms
				// in one frame. A stored 0 means no stamp was taken.
				if (gTimeStampOnBackground > 0) {

					gJumpTimediff = true;
					gLastTimeStamp = gTimeStampOnBackground;
				}

				StartTimer();
			}

		}

		/**
		 * Records whether the timer was running, and the last frame's timestamp, so doStart can
		 * resume and catch up. It then stops the timer, which silences the tick and re-enables the
		 * screen timeout, and stops drawing.
		 */
		public void pause() {

			if (gTimerState == STATE_RUNNING) {

				gRestartWhenReturn = true;
				gTimeStampOnBackground = gLastTimeStamp;

			} else {

				gRestartWhenReturn = false;
				gTimeStampOnBackground = 0;
			}

			PauseTimer();

			if (gThreadMode == STATE_RUNNING) {

				setState(STATE_PAUSED);
			}
		}

		/**
		 * The tick-sound flag is the only setting written; LoadSettings reads it back under the
		 * same key.
		 */
		public void SaveSettings(SharedPreferences.Editor editor) {
			editor.putBoolean(Const.kKEY_TickSoundOn, gTickSoundOn);
		}

		/**
		 * Lays out the time editor from the canvas size. The text size is max(width/4, 15) and
		 * each column is width/5 wide. With a width of 480, the text is 120 and a column is 96; if
		 * "0" measures 60 wide, a digit box is min(60+20, 96) = 80 and the gap is 16. Paints and
		 * bitmaps are created once, but the rectangles are rebuilt on every call.
		 */
		public void Initialise_EditTime() {

			float text_size = Math.max(gTransient.CanvasWidth / 4.0f,
					MIN_TEXT_SIZE);
			if (gBackEditPaint == null) {

				gBackEditPaint = new Paint();
				gBackEditPaint.setColor(Color.WHITE);
				gBackEditPaint.setStyle(Paint.Style.FILL);
			}
			if (gPaintEditDigitText == null) {

				gPaintEditDigitText = new Paint();

				gPaintEditDigitText.setTextAlign(Align.CENTER);
				gPaintEditDigitText.setTextSize(text_size);
				gPaintEditDigitText.setAntiAlias(true);
				gPaintEditDigitText.setColor(Color.BLACK);

			}

			// The ':' box is centred horizontally, with its centre one text size above the
			// vertical middle. The minute digits go to its left, the second digits to its right,
			// the plus boxes in a row above and the minus boxes in a row below.
			float sep_mid_x = gTransient.CanvasWidth / 2;
			float sep_mid_y = (gTransient.CanvasHeight / 2) - text_size;

			Rect bounds = new Rect();
			gPaintEditDigitText.getTextBounds("0", 0, 1, bounds);

			float column_width = gTransient.CanvasWidth / 5.0f;

			float text_width = Math.min(bounds.width() + kEditDigitBoxSpace,
					column_width);
			// The gap is kept at 1 or more, so neighbouring boxes never touch and one tap can hit
			// only one box.
			float gap_width = Math.max(column_width - text_width, 1.0f);

			// The baseline is raised from the bottom of the box by half the spare height, which
			// centres the glyph vertically; the value is never negative.
			gTextYOffset = Math.max(
					(text_size - bounds.height()) / 2.0f, 0.0f);

			RectF r = gSepDigitRect;
			float w = text_width / 2.0f;
			float h = text_size / 2.0f;
			r.set(sep_mid_x - w, sep_mid_y - h, sep_mid_x + w, sep_mid_y + h);

			r = gMinsPlusRect;
			r.set(gSepDigitRect.left - (text_width + gap_width),
					gSepDigitRect.top - (text_size + gap_width),
					gSepDigitRect.left - gap_width, gSepDigitRect.top - gap_width);

			gMinsDigitRect.set(gMinsPlusRect.left, gSepDigitRect.top,
					gSepDigitRect.left - gap_width, gSepDigitRect.bottom);

			gMinsMinusRect.set(gMinsPlusRect.left, gSepDigitRect.bottom + gap_width,
					gMinsDigitRect.right, gSepDigitRect.bottom + (text_size + gap_width));

			gTenMinDigitRect.set(gMinsDigitRect.left - (text_width + gap_width),
					gSepDigitRect.top, gMinsDigitRect.left - gap_width,
					gSepDigitRect.bottom);

			gTenMinPlusRect.set(gTenMinDigitRect.left, gMinsPlusRect.top,
					gTenMinDigitRect.right, gMinsPlusRect.bottom);

			gTenMinMinusRect.set(gTenMinDigitRect.left, gMinsMinusRect.top,
					gTenMinDigitRect.right, gMinsMinusRect.bottom);

			gTenSecDigitRect.set(gSepDigitRect.right + gap_width, gSepDigitRect.top,
					gSepDigitRect.right + (gap_width + text_width),
					gSepDigitRect.bottom);

			gTenSecPlusRect.set(gTenSecDigitRect.left, gMinsPlusRect.top,
					gTenSecDigitRect.right, gMinsPlusRect.bottom);

			gTenSecMinusRect.set(gTenSecDigitRect.left, gMinsMinusRect.top,
					gTenSecDigitRect.right, gMinsMinusRect.bottom);

			gSecDigitRect.set(gTenSecDigitRect.right + gap_width, gSepDigitRect.top,
					gTenSecDigitRect.right + gap_width + text_width,
					gSepDigitRect.bottom);

			gSecPlusRect.set(gSecDigitRect.left, gMinsPlusRect.top,
					gSecDigitRect.right, gMinsPlusRect.bottom);

			gSecMinusRect.set(gSecDigitRect.left, gMinsMinusRect.top,
					gSecDigitRect.right, gMinsMinusRect.bottom);

			// Done and cancel are squares one text size wide, sitting two gaps below the minus
			// row, one on each side of the horizontal centre.
			gDoneRect.top = gMinsMinusRect.bottom + (gap_width * 2);
			gDoneRect.bottom = gDoneRect.top + text_size;
			gDoneRect.right = (gTransient.CanvasWidth / 2) - gap_width;
			gDoneRect.left = gDoneRect.right - text_size;

			gCancelRect.top = gDoneRect.top;
			gCancelRect.bottom = gDoneRect.bottom;
			gCancelRect.left = (gTransient.CanvasWidth / 2) + gap_width;
			gCancelRect.right = gCancelRect.left + text_size;

			if (gMinusImage == null) {
				gMinusImage = BitmapFactory.decodeResource(gTransient.Res, R.drawable.minus);
			}

			if (gPlusImage == null) {
				gPlusImage = BitmapFactory.decodeResource(gTransient.Res, R.drawable.plus);
			}

			if (gTickImage == null) {
				gTickImage = BitmapFactory.decodeResource(gTransient.Res, R.drawable.ok);
			}

			if (gCrossImage == null) {
				gCrossImage = BitmapFactory.decodeResource(gTransient.Res, R.drawable.undo);
			}
		}

		/**
		 * Without an activity the current flag is kept. When the key is absent, the tick sound
		 * defaults to on.
		 */
		public void LoadSettings() {

			if (gTransient.ThisActivity == null) {

				return;
			}

			SharedPreferences playersettings = ((FunTimerDisplay) gTransient.ThisActivity).GetSharedPref();
			gTickSoundOn = playersettings.getBoolean(Const.kKEY_TickSoundOn, true);

		}

		public void setRunning(boolean run) {

			gRun = run;
		}

		/**
		 * Guarded by Const.SYNC_SETSTATE because doStart and pause call this from the UI thread
		 * while run reads the mode.
		 */
		public void setState(int mode) {
			synchronized (Const.SYNC_SETSTATE) {
				gThreadMode = mode;
			}
		}

		/**
		 * Fills the four editor digits from the timer's stored length before the editor is drawn.
		 */
		public void SetTimeEditMode() {

			gMode = MODE_EDIT_TIME;

			SetTimeString(gTimerObject.time_line);

		}

		public void SetTimeString(int time_ms) {

			// Milliseconds are rounded up to whole seconds: 90500 ms gives 91 s, which is 1 min 31
			// s, so the digits are 0, 1, 3, 1. Zero or negative input shows 00:00.
			int time_sec = (time_ms + 999) / 1000;

			if (time_sec <= 0) {

				g10MinValue = 0;
				g1MinValue = 0;
				g10SecValue = 0;
				g1SecValue = 0;

			} else {

				int time_mins = time_sec / 60;
				g10MinValue = time_mins / 10;
				g1MinValue = time_mins - (g10MinValue * 10);

				// At 100 minutes or more, the tens digit stays at 9 while the units digit keeps
				// the minutes modulo 10.
				if (g10MinValue > 9) {

					g10MinValue = 9;
				}

				time_sec = time_sec - (time_mins * 60);
				g10SecValue = time_sec / 10;
				g1SecValue = time_sec - (g10SecValue * 10);

				// After the whole minutes are removed, 0 to 59 seconds remain, so this cap matches
				// the largest tens-of-seconds value.
				if (g10SecValue > 5) {

					g10SecValue = 5;
				}

			}

		}

		@Override
		public void run() {

			// When gGameActive is false, the thread only stamps the time and ends without drawing.
			if (gGameActive == false) {

				gLastTimeStamp = System.nanoTime();
				return;

			}

			// The timestamp advances on every pass, even while drawing is paused, so an idle
			// stretch does not pile up into one large step.
			gLastTimeStamp = System.nanoTime();

			Canvas c = null;
			while (gRun) {

				long now = System.nanoTime();
				float elapsed_ms = ((float) (now - gLastTimeStamp)) / 1000000L;

				// A gap over 5 s is cut to 5000 ms, unless gJumpTimediff is set. The flag is
				// cleared by the first long gap it lets through, and it starts out true.
				if (elapsed_ms > 5000.0f) {

					if (gJumpTimediff == true) {

						gJumpTimediff = false;

					} else {

						elapsed_ms = 5000.0f;

					}

				}

				// A clock reading earlier than the stored stamp, as after doStart rewinds it,
				// gives a negative gap; it is treated as 0.
				if (elapsed_ms < 0) {

					elapsed_ms = 0;
				}

				gLastTimeStamp = now;
				try {
					// If lockCanvas returns null, the drawing methods catch the resulting
					// NullPointerException, and the finally block posts only a non-null canvas.
					c = gSurfaceHolder.lockCanvas();
					synchronized (gSurfaceHolder) {
						if (gThreadMode == STATE_RUNNING) {

							switch (gMode) {

							case MODE_TIMER:

								doUpdate_Clock(elapsed_ms);
								doDraw_Clock(c);
								 break;

							case MODE_EDIT_TIME:

								doUpdate_Edit_Time(elapsed_ms);
								doDraw_Edit_Time(c);
								break;

							default:

								break;

							}

						}

					}
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						gSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}

		}

		/*
		 * Leaves any edit mode; returns true if the back press was consumed.
		 */
		public boolean onBackPressed() {
			// Leaving the editor this way does not apply the digits; SetTimeEditMode refills them
			// the next time the editor opens.
			boolean result = false;

			try {

				if (gMode != MODE_TIMER) {

					gMode = MODE_TIMER;
					result = true;

				}

			} catch (NullPointerException npe) {
			}

			return result;
		}

		/**
		 * Draws nothing while moving to the background. The prompt is drawn first in white, offset
		 * by Const.kShadowDelta, then in black on top as a shadow. The tick icon shows the current
		 * sound setting.
		 */
		private void doDraw_Clock(Canvas c) {

			if (gMovingToBackground == true) {

				return;

			}

			// Catches a null canvas, paint or bitmap, such as before Initialise_Thread has created
			// them, so the frame is skipped without an error.
			try {

				c.drawColor(Color.BLACK);
				gCanvasClock.Draw(c);
				if (gTimerState != STATE_RUNNING) {
					c.drawText(gTapText1, gTapTextPos1.x + Const.kShadowDelta,
							gTapTextPos1.y + Const.kShadowDelta, gPaintTapTextShadow);
					c.drawText(gTapText2, gTapTextPos2.x + Const.kShadowDelta,
							gTapTextPos2.y + Const.kShadowDelta, gPaintTapTextShadow);

					c.drawText(gTapText1, gTapTextPos1.x, gTapTextPos1.y, gPaintTapText);
					c.drawText(gTapText2, gTapTextPos2.x, gTapTextPos2.y, gPaintTapText);
				}

				if (gTickSoundOn) {

					c.drawBitmap(gTickOnImage, null, gTickOnOffRect, null);

				} else {

					c.drawBitmap(gTickOffImage, null, gTickOnOffRect, null);
				}

				if (gShowEditTime) {

					c.drawBitmap(gEditTimeImage, null, gEditTimeRect, null);

				}

			} catch (NullPointerException npe) {
			}

		}

		/**
		 * Draws each column from left to right as a plus image, a white box holding the digit, and
		 * a minus image. The digit is centred on the box's x and drawn on a baseline gTextYOffset
		 * above its bottom.
		 */
		private void doDraw_Edit_Time(Canvas c) {


			if (gMovingToBackground == true) {

				return;

			}

			try {

				c.drawColor(Color.BLACK);

				c.drawBitmap(gPlusImage, null, gTenMinPlusRect, null);
				c.drawRect(gTenMinDigitRect, gBackEditPaint);
				c.drawText(String.valueOf(g10MinValue),
						gTenMinDigitRect.centerX(), gTenMinDigitRect.bottom
								- gTextYOffset, gPaintEditDigitText);
				c.drawBitmap(gMinusImage, null, gTenMinMinusRect, null);

				c.drawBitmap(gPlusImage, null, gMinsPlusRect, null);
				c.drawRect(gMinsDigitRect, gBackEditPaint);
				c.drawText(String.valueOf(g1MinValue),
						gMinsDigitRect.centerX(), gMinsDigitRect.bottom
								- gTextYOffset, gPaintEditDigitText);
				c.drawBitmap(gMinusImage, null, gMinsMinusRect, null);

				c.drawRect(gSepDigitRect, gBackEditPaint);
				c.drawText(":", gSepDigitRect.centerX(), gSepDigitRect.bottom
						- gTextYOffset, gPaintEditDigitText);

				c.drawBitmap(gPlusImage, null, gTenSecPlusRect, null);
				c.drawRect(gTenSecDigitRect, gBackEditPaint);
				c.drawText(String.valueOf(g10SecValue),
						gTenSecDigitRect.centerX(), gTenSecDigitRect.bottom
								- gTextYOffset, gPaintEditDigitText);
				c.drawBitmap(gMinusImage, null, gTenSecMinusRect, null);

				c.drawBitmap(gPlusImage, null, gSecPlusRect, null);
				c.drawRect(gSecDigitRect, gBackEditPaint);
				c.drawText(String.valueOf(g1SecValue),
						gSecDigitRect.centerX(), gSecDigitRect.bottom
								- gTextYOffset, gPaintEditDigitText);
				c.drawBitmap(gMinusImage, null, gSecMinusRect, null);

				c.drawBitmap(gTickImage, null, gDoneRect, null);
				c.drawBitmap(gCrossImage, null, gCancelRect, null);

			} catch (NullPointerException npe) {
			}

		}

		/**
		 * Subtracts the frame's time while the timer is running. On the frame that crosses zero,
		 * the tick stops and the alarm starts from the beginning. For up to kCoverBackUpTime past
		 * zero the clock shows 0 and the method returns early. After that, the timer reloads its
		 * full length, pauses and re-enables the screen timeout.
		 */
		private void doUpdate_Clock(float elapsed_ms) {

			gLastTimerValue = gTimerValue;

			if (gTimerState == STATE_RUNNING) {
				gTimerValue = gTimerValue - elapsed_ms;
				if (gTimerValue < 0) {
					// Only the crossing frame starts the alarm. For example, with 50 ms left and a
					// 100 ms frame, the value goes from 50 to -50; later frames already have a
					// negative last value.
					if (gLastTimerValue >= 0) {
						if ((gTransient.sound_tick != null)
								&& gTransient.sound_tick.isPlaying()) {
							gTransient.sound_tick.pause();
							gTransient.sound_tick.seekTo(0);
						}
						if ((gTransient.sound_alarm != null)
								&& (gTransient.sound_alarm.isPlaying() == false)) {
							gTransient.sound_alarm.seekTo(0);
							gTransient.sound_alarm.start();
						}
					}
						if (gTimerValue < -kCoverBackUpTime) {
							gTimerValue = gTimerObject.time_line;
							gTimerState = STATE_PAUSED;
							EnableScreenTimeout();

						}
						else {
						gCanvasClock.Update(0);
						return;
					}

				} else {
					// For the toothbrush image, the remaining time minus the warning offset is
					// split into whole steps of kToothbrush_timer_per_rev. The warning plays on
					// each frame where the step index changes.
					if (gImageFilename.contentEquals(Const.kToothbrush)) {
						int tooth_before = (int) ((gLastTimerValue - Const.kToothbrush_warning_offset)
								/ Const.kToothbrush_timer_per_rev);
						int tooth_now = (int) ((gTimerValue - Const.kToothbrush_warning_offset)
								/ Const.kToothbrush_timer_per_rev);
						if (tooth_before != tooth_now) {
							if ((gTransient.sound_warning != null)
									&& (gTransient.sound_warning.isPlaying() == false)) {
								gTransient.sound_warning.seekTo(0);
								gTransient.sound_warning.start();
							}
						}
					}
				}

			}

			gCanvasClock.Update(gTimerValue);

		}

		private void doUpdate_Edit_Time(float elapsed_ms) {


		}

		/**
		 * The tick is rewound to its start, so the next StartTimer begins a whole tick.
		 */
		public void PauseTimer() {

			if ((gTransient.sound_tick != null)
					&& gTransient.sound_tick.isPlaying()) {
				gTransient.sound_tick.pause();
				gTransient.sound_tick.seekTo(0);
			}
			gTimerState = STATE_PAUSED;
			EnableScreenTimeout();
		}

		/**
		 * The tick starts only if it is enabled. The screen is kept from timing out while the
		 * countdown runs.
		 */
		public void StartTimer() {

			if (gTickSoundOn && (gTransient.sound_tick != null)
					&& (gTransient.sound_tick.isPlaying() == false)) {
				gTransient.sound_tick.start();
			}
			gTimerState = STATE_RUNNING;
			DisableScreenTimeout();
		}

		/**
		 * The timer pauses and then returns to its full length, without changing gMode.
		 */
		public void ResetTimer() {

			PauseTimer();
			gTimerValue = gTimerObject.time_line;
		}

		/**
		 * Opens APPY_NOW_URI_SEARCH through an ACTION_VIEW intent started from the thread's
		 * context.
		 */
		public void ShowElraLin() {

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(APPY_NOW_URI_SEARCH));
			gContext.startActivity(browserIntent);
		}
			

		/**
		 * icon_line is split at its last ';' into an image name and a sound name; with no ';', or
		 * with ';' first, both use the whole string. A leading "icon_" is then removed from the
		 * sound name, so "icon_bell;icon_ring" gives the image "icon_bell" and the sound "ring".
		 */
		void SetTimer(TimerObject timer) {

			if (timer != null) {

				gTimerObject = timer;

				String icon_filename = gTimerObject.icon_line;

				int pos = icon_filename.lastIndexOf(';');
				try {
					if (pos > 0) {

						gImageFilename = icon_filename.substring(0, pos);
						gSoundFilename = icon_filename.substring(pos + 1,
								icon_filename.length());

					} else {

						gImageFilename = icon_filename;
						gSoundFilename = icon_filename;
					}

					if (gSoundFilename.startsWith("icon_") == true) {
						gSoundFilename = gSoundFilename.substring("icon_".length());
					}

				} catch (IndexOutOfBoundsException ioobe) {
				}

				gTimerValue = timer.time_line;

				// The clock is reconfigured here only if it already exists; otherwise
				// Initialise_Thread configures it once it has been created.
				if (gCanvasClock != null) {

					SetUpCanvasClock();
				}

			}

		}

		/**
		 * Chooses how many milliseconds one turn of the clock stands for. The toothbrush uses its
		 * fixed constant and hides the edit button. Otherwise, with gFixedMinutePerRev a turn is
		 * one minute, or the whole timer if that is shorter; without it, a turn is the whole
		 * timer. For example, a 300000 ms timer turns five times under the first rule and once
		 * under the second.
		 */
		void SetUpCanvasClock() {

			gCanvasClock.update_background_circle(gTimerObject.gColor);
			gCanvasClock.update_background_image(gImageFilename);

			float ms_per_rev;

			if (gImageFilename.contentEquals(Const.kToothbrush)) {

				ms_per_rev = Const.kToothbrush_timer_per_rev;
				gShowEditTime = false;

			} else {

				gShowEditTime = true;

				if (gFixedMinutePerRev == true) {

					ms_per_rev = 60000.0f;

					if (gTimerObject.time_line < ms_per_rev) {

						ms_per_rev = gTimerObject.time_line;

					}

				} else {

					ms_per_rev = gTimerObject.time_line;

				}

			}
			gCanvasClock.update_timer_value(ms_per_rev);
			gCanvasClock.set_active(true);

		}

		/**
		 * Runs on the UI thread before the loop starts. It locks the canvas once only to read its
		 * size, then builds the clock, the tap text and the buttons from that size.
		 */
		void Initialise_Thread() {

			gTapText1 = gTransient.Res.getString(R.string.taptostart1);
			gTapText2 = gTransient.Res.getString(R.string.taptostart2);

			gThread.LoadSettings();

			Canvas c = null;
			try {
				c = gSurfaceHolder.lockCanvas();
				synchronized (gSurfaceHolder) {

					gTransient.CanvasWidth = c.getWidth();
					gTransient.CanvasHeight = c.getHeight();

				}
			} finally {
				// do this in a finally so that if an exception is
				// thrown
				// during the above, we don't leave the Surface in an
				// inconsistent state
				if (c != null) {
					gSurfaceHolder.unlockCanvasAndPost(c);
				}
			}

			// Everything in this block runs only while gCanvasClock is null, so a later surface
			// reuses the first clock geometry.
			if (gCanvasClock == null) {

				// For a 480x800 canvas, the radius is 0.95*240 = 228 and the centre y is max(228,
				// 266.7) = 266.7, so the whole circle stays on screen. The tap area is the
				// circle's bounding square.
				float radius = 0.95f * Math.min(
						gTransient.CanvasWidth / 2.0f,
						gTransient.CanvasHeight / 2.0f);
				float midy = Math.max(radius,
						gTransient.CanvasHeight / 3.0f);

				gCanvasClock = new CanvasClock(gTransient, gTransient.CanvasWidth / 2.0f,
						midy, radius, Color.GREEN);

				if (gTimerObject != null) {

					SetUpCanvasClock();
				}
				gCollisionClock.set(gTransient.CanvasWidth / 2.0f - radius, midy - radius,
						gTransient.CanvasWidth / 2.0f + radius, radius + midy);
				if (gPaintTapText == null) {
					// On that canvas the prompt is max(48, 15) = 48 high, and its two lines sit
					// half a text size above and below the clock centre.
					float tapText = Math.max(gTransient.CanvasWidth / 10.0f,
							MIN_TEXT_SIZE);
					gPaintTapText = new Paint();
					gPaintTapText.setTextAlign(Align.CENTER);
					gPaintTapText.setTextSize(tapText);
					gPaintTapText.setAntiAlias(true);
					gPaintTapText.setColor(Color.BLACK);
					gTapTextPos1.x = gTransient.CanvasWidth / 2.0f;
					gTapTextPos1.y = midy - tapText / 2;
					gTapTextPos2.x = gTransient.CanvasWidth / 2.0f;
					gTapTextPos2.y = midy + tapText / 2;

				}

				if (gPaintTapTextShadow == null) {

					gPaintTapTextShadow = new Paint();
					gPaintTapTextShadow.set(gPaintTapText);
					gPaintTapTextShadow.setColor(Color.WHITE);
				}
			}

			if (gTickOnOffRect == null) {

				gTickOnOffRect = new RectF();

			}

			// On a 480x800 canvas the buttons are min(80, 133) = 80 square. The tick toggle sits
			// at the bottom right and the edit button at the bottom left, each inset by
			// kTextSpace.
			float button_size = Math.min(gTransient.CanvasWidth / 6.0f,
					gTransient.CanvasHeight / 6.0f);
			gTickOnOffRect.right = gTransient.CanvasWidth - kTextSpace;
			gTickOnOffRect.left = gTickOnOffRect.right - button_size;
			gTickOnOffRect.bottom = gTransient.CanvasHeight - kTextSpace;
			gTickOnOffRect.top = gTickOnOffRect.bottom - button_size;

			if (gTickOnImage == null) {

				gTickOnImage = BitmapFactory.decodeResource(gTransient.Res,
						R.drawable.but_tickicon_on);

			}

			if (gTickOffImage == null) {

				gTickOffImage = BitmapFactory.decodeResource(gTransient.Res,
						R.drawable.but_tickicon_off);

			}

			// gShowEditTime is set by SetUpCanvasClock, which runs earlier in this method when a
			// timer is already assigned.
			if (gShowEditTime) {

				if (gEditTimeRect == null) {

					gEditTimeRect = new RectF();

				}

				gEditTimeRect.left = kTextSpace;
				gEditTimeRect.right = gEditTimeRect.left + button_size;
				gEditTimeRect.bottom = gTransient.CanvasHeight - kTextSpace;
				gEditTimeRect.top = gEditTimeRect.bottom - button_size;

				if (gEditTimeImage == null) {

					gEditTimeImage = BitmapFactory.decodeResource(gTransient.Res,
							R.drawable.but_edittime2);

				}

			}

			Initialise_EditTime();

		}

		/**
		 * Leaves the timer paused at zero. Clearing gRestartWhenReturn stops the next doStart from
		 * resuming it.
		 */
		public void ClearTimerAlarm() {

			gTimerValue = 0;
			gLastTimerValue = -1;
			gTimerState = STATE_PAUSED;
			gRestartWhenReturn = false;

		}

		public void setSurfaceSize(int width, int height) {
		}

	}

	/** Handle to the application context, used to e.g. load sounds. */
	private Context gViewContext;

	private Handler gViewHandler;

	/** The thread that actually draws the animation */
	private GameThread gThread;

	/**
	 * The System.nanoTime stamp of the last frame; run measures each frame's elapsed time from it.
	 */
	private long gLastTimeStamp = 0;

	/**
	 * A value of 0 means that no running timer was recorded when the app went to the background.
	 */
	private long gTimeStampOnBackground = 0;

	/**
	 * The time of the last counted tap for each finger slot, with -1 for none; HandleTouchUp
	 * compares against it to find a double tap.
	 */
	private long gLastTimerTouchUpTime1 = -1;

	private long gLastTimerTouchUpTime2 = -1;

	private boolean gGameActive = true;

	/**
	 * The editor digits: tens of minutes 0–9, minutes 0–9, tens of seconds 0–5 and seconds 0–9.
	 */
	private int g10MinValue;

	private int g1MinValue;

	private int g10SecValue;

	private int g1SecValue;

	private Paint gBackEditPaint;

	private RectF gEditTimeRect;

	private Paint gPaintEditDigitText;

	private static final float MIN_TEXT_SIZE = 15.0f;

	public static final float kTextSpace = 10.0f;

	private static final int kEditDigitBoxSpace = 20;

	/**
	 * Expressed in milliseconds: the 10 s after zero during which the clock shows 0 and the alarm
	 * can play, before the timer resets.
	 */
	public static final float kCoverBackUpTime = 10.0f * 1000.0f;

	/**
	 * Holds the activity, resources, canvas size, media players and touch slots, which the view
	 * and the thread share.
	 */
	public Transient gTransient = new Transient();

	String gImageFilename;
	String gSoundFilename;
	TimerObject gTimerObject;
	CanvasClock gCanvasClock;
	TimerFileHandler gTimerFileHandler = new TimerFileHandler();

	/**
	 * Remaining time in milliseconds; it goes negative during the alarm period. gLastTimerValue
	 * holds the previous frame's value, for detecting the zero crossing.
	 */
	float gTimerValue = 0.0f;
	float gLastTimerValue = 0.0f;
	/**
	 * STATE_RUNNING or STATE_PAUSED for the countdown itself, separate from the thread's drawing
	 * mode.
	 */
	int gTimerState = STATE_NONE;

	private static final int kLOAD_AUDIO_RETRY_COUNT = 3;

	/**
	 * A press held longer than this many milliseconds is not treated as a tap.
	 */
	private static final long kLongTapIgnoreThreshold = 4000;

	/**
	 * A counted lift within this many milliseconds of the same slot's previous counted lift resets
	 * the timer.
	 */
	private static final long kDoubleTapThreshold = 400;

	private Paint gPaintDebugFrameRate = new Paint();

	private boolean gMovingToBackground = false;

	private boolean gRestartWhenReturn = false;

	private boolean gJumpTimediff = true;

	/**
	 * The bounding square of the clock face; taps inside it start, pause or reset the timer.
	 */
	RectF gCollisionClock = new RectF();

	private android.graphics.PointF gTapTextPos1 = new android.graphics.PointF();

	private android.graphics.PointF gTapTextPos2 = new android.graphics.PointF();

	private boolean gTickSoundOn = true;

	private Bitmap gTickOnImage = null;

	private Bitmap gTickOffImage = null;

	private Bitmap gEditTimeImage = null;

	private RectF gTickOnOffRect;

	private boolean gShowEditTime = true;

	private Paint gPaint_debugtouch;

	private float gTextYOffset = 0.0f;

	private RectF gTenMinPlusRect = new RectF();
	private RectF gTenMinMinusRect = new RectF();
	private RectF gTenMinDigitRect = new RectF();
	private RectF gMinsPlusRect = new RectF();
	private RectF gMinsMinusRect = new RectF();
	private RectF gMinsDigitRect = new RectF();
	private RectF gSepDigitRect = new RectF();
	private RectF gTenSecPlusRect = new RectF();
	private RectF gTenSecMinusRect = new RectF();
	private RectF gTenSecDigitRect = new RectF();
	private RectF gSecPlusRect = new RectF();
	private RectF gSecMinusRect = new RectF();
	private RectF gSecDigitRect = new RectF();
	private RectF gDoneRect = new RectF();
	private RectF gCancelRect = new RectF();

	private Bitmap gMinusImage = null;
	private Bitmap gPlusImage = null;
	private Bitmap gTickImage = null;
	private Bitmap gCrossImage = null;
	private Paint gPaintTapText;
	private Paint gPaintTapTextShadow;
	private static final String APPY_NOW_URI_SEARCH = "market://search?q=pub:example-studio";

	private boolean gFixedMinutePerRev = false;

	public boolean gNewInstance = false;

	public boolean gAdvertLoaded = false;

	/**
	 * Keeps the tick playing without looping on newer systems. When one player finishes, the
	 * prepared next player becomes current and the finished one is released. A new next player is
	 * then created, chained where setNextMediaPlayer exists, and this listener is attached again.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Set your reference to the next player.
			gTransient.sound_tick = gTransient.sound_tick_next;
			mp.release();
			gTransient.sound_tick_next = MediaPlayer.create(gViewContext,
					R.raw.tick);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				gTransient.sound_tick.setNextMediaPlayer(gTransient.sound_tick_next);
			gTransient.sound_tick.setOnCompletionListener(onCompletionListener);
		}
	};

	/**
	 * Registers for surface callbacks and creates the drawing thread, which does not start until
	 * surfaceCreated.
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		gLastTimeStamp = System.nanoTime();

		// register our interest in hearing about changes to our surface
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		gViewContext = context;

		gViewHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {

			}
		};

		gThread = new GameThread(holder, context, gViewHandler);
		gTransient.Res = getResources();

	}

	void DefaultSettings() {
	};

	public void Initialise() {

		gThread.LoadSettings();

	}

	public GameThread getThread() {
		return gThread;
	}

	/**
	 * The sign carries the state: the remaining value when the timer is running or set to resume,
	 * otherwise its negative. A timer paused at 12000 ms returns -12000.
	 */
	public float getTimerValue() {
		
		if((gRestartWhenReturn == true) || (gTimerState == STATE_RUNNING)) {
		
			return gTimerValue;
		}
		return -gTimerValue;
	}
	
	/**
	* Standard override to get touch events; tracks up to two pointers.
	*/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Slot 1 follows the first finger down and slot 2 a second finger; an id of -1 marks a
		// slot whose finger has lifted. Returning true keeps the rest of the gesture coming to
		// this view.
		int action;
		int pid;

		int count = event.getPointerCount();

		for (int i = 0; i < count; i++) {

			// A move or cancel concerns every pointer in the event; a finger going down or up is
			// only the pointer at the action index.
			action = event.getAction() & MotionEvent.ACTION_MASK;
			pid = event.getPointerId(i);
			if ((action != MotionEvent.ACTION_MOVE) && (action != MotionEvent.ACTION_CANCEL)
					&& (i != event.getActionIndex())) {
				continue;
			}
			// Each finger's lift ends its own slot, whichever of the two lifts last.
			if ((action == MotionEvent.ACTION_POINTER_UP) && (pid == gTransient.touch1_PID)) {
				action = MotionEvent.ACTION_UP;
			} else if ((action == MotionEvent.ACTION_UP) && (pid != gTransient.touch1_PID)
					&& (pid == gTransient.touch2_PID)) {
				action = MotionEvent.ACTION_POINTER_UP;
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The lift position starts at the press position, so a tap without moves still has
				// a valid position.
				gTransient.touch1_PID = pid;
				gTransient.touch1_down_X = event.getX(i);
				gTransient.touch1_down_Y = event.getY(i);
				gTransient.touch1_down_EventTime = event.getEventTime();
				gTransient.touch1_up_X = gTransient.touch1_down_X;
				gTransient.touch1_up_Y = gTransient.touch1_down_Y;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Records a second finger only if it is not the finger already held in slot 1.
				if (pid != gTransient.touch1_PID) {
					gTransient.touch2_PID = pid;
					gTransient.touch2_down_X = event.getX(i);
					gTransient.touch2_down_Y = event.getY(i);
					gTransient.touch2_down_EventTime = event.getEventTime();
					gTransient.touch2_up_X = gTransient.touch2_down_X;
					gTransient.touch2_up_Y = gTransient.touch2_down_Y;

				}
				break;

			case MotionEvent.ACTION_UP:
				if (pid == gTransient.touch1_PID) {

					gTransient.touch1_up_X = event.getX(i);
					gTransient.touch1_up_Y = event.getY(i);
					gTransient.touch1_PID = -1;
					gTransient.touch1_up_EventTime = event.getEventTime();

				}

				// Runs even if slot 1 was not updated, using that slot's stored data. A counted
				// tap stores its lift time for the double-tap check.
				if (HandleTouchUp(gTransient.touch1_up_X, gTransient.touch1_up_Y,
						gLastTimerTouchUpTime1, gTransient.touch1_up_EventTime,
						gTransient.touch1_down_EventTime)) {
					gLastTimerTouchUpTime1 = gTransient.touch1_up_EventTime;
				}

				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (pid != gTransient.touch1_PID) {

					if (pid == gTransient.touch2_PID) {

						gTransient.touch2_up_X = event.getX(i);
						gTransient.touch2_up_Y = event.getY(i);
						gTransient.touch2_PID = -1;
						gTransient.touch2_up_EventTime = event.getEventTime();

					}
	
					if (HandleTouchUp(gTransient.touch2_up_X, gTransient.touch2_up_Y,
							gLastTimerTouchUpTime2, gTransient.touch2_up_EventTime,
							gTransient.touch2_down_EventTime)) {
						gLastTimerTouchUpTime2 = gTransient.touch2_up_EventTime;
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancel overwrites both slots' end positions and times with this pointer's
				// values; no tap is handled.
				gTransient.touch1_up_X = event.getX(i);
				gTransient.touch1_up_Y = event.getY(i);
				gTransient.touch1_up_EventTime = event.getEventTime();
				gTransient.touch2_up_X = event.getX(i);
				gTransient.touch2_up_Y = event.getY(i);
				gTransient.touch2_up_EventTime = event.getEventTime();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves update only the lift position, which becomes the tap position when the
				// finger lifts.
				if (pid == gTransient.touch1_PID) {
					gTransient.touch1_up_X = event.getX(i);
					gTransient.touch1_up_Y = event.getY(i);
				} else if (pid == gTransient.touch2_PID) {
					gTransient.touch2_up_X = event.getX(i);
					gTransient.touch2_up_Y = event.getY(i);

				}
				break;
			}

		}

		return true;
	}

	/**
	 * Returns true only for a tap on the clock, so only clock taps count toward double-tap timing.
	 * For example, a counted lift at 1000 ms and another at 1300 ms are 300 ms apart, under 400,
	 * so the timer resets.
	 */
	private boolean HandleTouchUp(float x1, float y1, long last_tap_time,
			long up_time, long down_time) {

		if ((up_time - down_time) > kLongTapIgnoreThreshold) {

			return false;
		}

		switch (gMode) {

		case MODE_TIMER:

			if (gCollisionClock.contains(x1, y1)) {

				// Any tap on the clock silences a playing alarm before deciding what to do next.
				if ((gTransient.sound_alarm != null)
						&& gTransient.sound_alarm.isPlaying()) {
					gTransient.sound_alarm.pause();
					gTransient.sound_alarm.seekTo(0);
				}

				if ((last_tap_time > 0)
						&& ((up_time - last_tap_time) < kDoubleTapThreshold)) {

					gThread.ResetTimer();
					return true;

				}

				// A running timer at or below zero, which is the alarm period, restarts from its
				// full length. A running timer above zero pauses. A stopped timer is reloaded if
				// it is at or below zero, then started.
				if (gTimerState == STATE_RUNNING) {

					if (gTimerValue <= 0) {
						gTimerValue = gTimerObject.time_line;
						gThread.StartTimer();
					} else {
						gThread.PauseTimer();
					}

				} else {
					if (gTimerValue <= 0) {
						gTimerValue = gTimerObject.time_line;
					}
					gThread.StartTimer();
				}

				return true;

			}
			if (gTickOnOffRect.contains(x1, y1)) {

				if (gTickSoundOn == true) {

					gTickSoundOn = false;
					if ((gTransient.sound_tick != null)
							&& gTransient.sound_tick.isPlaying()) {
						gTransient.sound_tick.pause();
						gTransient.sound_tick.seekTo(0);
					}

				} else {

					gTickSoundOn = true;
					// The tick resumes at once only if the countdown is running and still above
					// zero.
					if ((gTimerState == STATE_RUNNING)
							&& (gTimerValue > 0)
							&& (gTransient.sound_tick != null)
							&& (gTransient.sound_tick.isPlaying() == false)) {
						gTransient.sound_tick.start();
					}
				}
			} else if ((gShowEditTime == true) && gEditTimeRect.contains(x1, y1)) {

				gThread.SetTimeEditMode();

				return false;

			}

			break;
		case MODE_EDIT_TIME:

			// Each digit wraps at both ends, so tens of seconds cycle through 0–5 and the other
			// digits through 0–9.
			if (gTenMinPlusRect.contains(x1, y1)) {

				g10MinValue++;
				if (g10MinValue >= 10) {

					g10MinValue = 0;
				}

			} else if (gTenMinMinusRect.contains(x1, y1)) {

				g10MinValue--;
				if (g10MinValue < 0) {

					g10MinValue = 9;

				}

			}

			if (gMinsPlusRect.contains(x1, y1)) {

				g1MinValue++;
				if (g1MinValue >= 10) {

					g1MinValue = 0;
				}

			} else if (gMinsMinusRect.contains(x1, y1)) {

				g1MinValue--;
				if (g1MinValue < 0) {

					g1MinValue = 9;

				}

			}

			if (gTenSecPlusRect.contains(x1, y1)) {

				g10SecValue++;
				if (g10SecValue >= 6) {

					g10SecValue = 0;
				}

			} else if (gTenSecMinusRect.contains(x1, y1)) {

				g10SecValue--;
				if (g10SecValue < 0) {

					g10SecValue = 5;

				}

			}

			if (gSecPlusRect.contains(x1, y1)) {

				g1SecValue++;
				if (g1SecValue >= 10) {

					g1SecValue = 0;
				}

			} else if (gSecMinusRect.contains(x1, y1)) {

				g1SecValue--;
				if (g1SecValue < 0) {

					g1SecValue = 9;

				}

			}

			if (gDoneRect.contains(x1, y1)) {

				// For the digits 1, 2, 3, 0 the length is (12*60 + 30)*1000 = 750000 ms. It is
				// saved under the timer's id and loaded as the current value.
				gTimerObject.time_line = ((g10MinValue * 10 + g1MinValue) * 60 + (g10SecValue
						* 10 + g1SecValue)) * 1000;

				gTimerFileHandler.SaveTimerToFile(gTimerObject.gObjectID,
						gTimerObject, true);

				gTimerValue = gTimerObject.time_line;


				// Under a minute, one turn covers the whole time; otherwise the same fixed-minute
				// rule as SetUpCanvasClock applies.
				if (gTimerObject.time_line < 60000) {
					gCanvasClock.update_timer_value(gTimerObject.time_line);
				} else if (gFixedMinutePerRev == true) {

					gCanvasClock.update_timer_value(60000.0f);

				} else {

					gCanvasClock.update_timer_value(gTimerObject.time_line);

				}

				gMode = MODE_TIMER;

			} else if (gCancelRect.contains(x1, y1)) {

				// Cancel refills the digits from the stored length, discarding the edits.
				gThread.SetTimeString(gTimerObject.time_line);
				gMode = MODE_TIMER;

			}

			break;
		case MODE_EDIT_IMAGE:

			break;
		}

		return false;
	}

	/**
	 * Standard window-focus override. Notice focus lost so we can pause on
	 * focus lost. e.g. user switches to take a call.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing focus pauses the timer and records whether it was running; regaining focus
		// resumes it.
		if (!hasWindowFocus) {
			gThread.pause();
		} else {
			gThread.doStart(false);
		}
	}

	/*
	 * Callback invoked when the Surface format or size has changed.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		gThread.setSurfaceSize(width, height);

	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be
	 * used.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Tries LoadAudio up to kLOAD_AUDIO_RETRY_COUNT times and stops at the first full success.
		// Players that loaded on an earlier try are kept.
		boolean res = false;

		for (int count = 0; (res == false)
				&& (count < kLOAD_AUDIO_RETRY_COUNT); count++) {

			res = LoadAudio();

		}

		// A Java thread cannot be started twice, so one that finished after an earlier surface is
		// replaced with a new thread on the same holder.
		if (gThread.getState() == Thread.State.TERMINATED) {

			gThread = new GameThread(getHolder(), gViewContext, gViewHandler);
		}
		gThread.Initialise_Thread();
		// start the thread here so that we don't busy-wait in run()
		// waiting for the surface to be created
		gThread.setRunning(true);
		gThread.start();

	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer
	 * be touched. WARNING: after this method returns, the Surface/Canvas must
	 * never be touched again!
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		boolean retry = true;
		gThread.setRunning(false);
		while (retry) {
			try {
				gThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}

		// Audio is released only after join, so the loop no longer runs when the players are
		// freed.
		ReleaseAudio();
	}

	/**
	 * Loads each player only if it is null. The alarm comes from a raw resource named by
	 * gSoundFilename, or, when getIdentifier finds none, from a file at that path. Returns true
	 * only when the tick and the alarm exist, plus the warning for the toothbrush image.
	 */
	public boolean LoadAudio() {

		int alarm_id = 0;
		try {
			alarm_id = gTransient.Res.getIdentifier(gSoundFilename, "raw",
					Const.kPackageName);
		} catch (IndexOutOfBoundsException ioobe) {
		}

		// ALARM?
		if (gTransient.sound_alarm == null) {

			if (alarm_id > 0) {

				gTransient.sound_alarm = MediaPlayer.create(gViewContext, alarm_id);

			} else {

				FileInputStream inputStream = null;
				try {
					File f = new File(gSoundFilename);
					if (f.exists() == true) {

						// A file player is prepared from the file's descriptor over its full
						// length; on any error it is released and set to null.
						gTransient.sound_alarm = new MediaPlayer();

						long len = f.length();
						inputStream = new FileInputStream(gSoundFilename);
						FileDescriptor fd = inputStream.getFD();
						gTransient.sound_alarm.setDataSource(fd, 0, len);
						gTransient.sound_alarm.prepare();

					}
				} catch (IllegalArgumentException iae) {

					if (gTransient.sound_alarm != null) {

						gTransient.sound_alarm.release();

					}
					gTransient.sound_alarm = null;

				} catch (IllegalStateException ise) {

					if (gTransient.sound_alarm != null) {

						gTransient.sound_alarm.release();

					}
					gTransient.sound_alarm = null;

				} catch (IOException ioe) {

					if (gTransient.sound_alarm != null) {

						gTransient.sound_alarm.release();

					}
					gTransient.sound_alarm = null;

				} finally {

					TimerFileHandler.close(inputStream);

				}

			}

		}

		// TICK?
		if (gTransient.sound_tick == null) {
			gTransient.sound_tick = MediaPlayer.create(gViewContext, R.raw.tick);

			// Older systems loop a single tick player; newer ones chain a second player and use
			// onCompletionListener to keep the chain going.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){

				gTransient.sound_tick.setLooping(true);

			} else {

				gTransient.sound_tick.setLooping(false);
				gTransient.sound_tick_next = MediaPlayer.create(gViewContext, R.raw.tick);
				gTransient.sound_tick.setNextMediaPlayer(gTransient.sound_tick_next);
				gTransient.sound_tick.setOnCompletionListener(onCompletionListener);

			}


		}

		// TOOTHBRUSH?
		boolean res = true;
		if (gImageFilename.contentEquals(Const.kToothbrush)) {

			if (gTransient.sound_warning == null) {

				gTransient.sound_warning = MediaPlayer.create(gViewContext,
						R.raw.warning);

			}

			res = (gTransient.sound_warning != null);

		}

		res = (gTransient.sound_tick != null) ? res : false;
		res = (gTransient.sound_alarm != null) ? res : false;

		return res;

	}

	/**
	 * Stops any playing players, releases them and sets them to null, so LoadAudio recreates them
	 * for the next surface.
	 */
	public void ReleaseAudio() {

		if (gTransient.sound_tick != null) {

			if (gTransient.sound_tick.isPlaying()) {

				gTransient.sound_tick.stop();
			}

			gTransient.sound_tick.release();
			gTransient.sound_tick = null;

		}

		if (gTransient.sound_alarm != null) {

			if (gTransient.sound_alarm.isPlaying()) {

				gTransient.sound_alarm.stop();
			}

			gTransient.sound_alarm.release();
			gTransient.sound_alarm = null;

		}
		if (gTransient.sound_warning != null) {

			if (gTransient.sound_warning.isPlaying()) {

				gTransient.sound_warning.stop();
			}

			gTransient.sound_warning.release();
			gTransient.sound_warning = null;

		}

	// The chained next tick player is created only on newer systems, in LoadAudio and in the
	// completion listener.
	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){

		if (gTransient.sound_tick_next != null) {

			gTransient.sound_tick_next.release();
			gTransient.sound_tick_next = null;

		}

	}


	}

	public boolean IsEditTimeMode() {

		return (gMode == MODE_EDIT_TIME);

	}

}
