/*
 * Records audio from a Microphone, plays it back through a MediaPlayer, and draws the time text, a
 * progress bar and a scrolling microphone-level graph from a render thread. The view's mode (play,
 * recording or none) decides what RecordThread.doUpdate advances and what doDraw paints. The
 * thread's own state (running, paused, playing in background) decides whether it draws every pass,
 * wakes now and then, or sleeps long. The render thread hands mode changes and stop requests to
 * the view's Handler, and the player is guarded by the interned sync_sound string. SetListObject
 * and SetActivity must run before Initialise, and surfaceCreated builds the paints that
 * surfaceChanged then measures.
 */
package com.elralin.funtimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class RecordView extends SurfaceView implements SurfaceHolder.Callback
{
  private static final boolean FUNCDEBUG = false;

  /**
   * Recording length cap in ms; doUpdate clamps the counter to it and keeps asking for
   * StopRecording.
   */
  private static final int kMaxRecordingTime = 15000;
  private static final int kSleepInBackGroundTime = 10000; // 10 seconds
  private static final int kLongSleepInBackGroundTime = 3600000; // 1 hour
  /**
   * Number of times LoadAudio tries to build a player before it treats the track as empty.
   */
  private static final int kLOAD_AUDIO_RETRY_COUNT = 3;

  private Paint gPaintElapsedTime, gPaintElapsedTimeShadow, gPaintTrackTime, gPaintMicOn, gPaintMicOff;
  private float gElapsedTimeOffset, gMicIcon_x, gMicIcon_y, gMicIcon_radius;
  private RectF gMicIconRect;

  private Context gViewContext;               // needed for loading audio
  private RecordThread gThread;
  private Handler gViewHandler;

  public static final String sync_sound = "sync_sound";
  MediaPlayer gSound;

  private TimerObject gListItem;

  /**
   * System.nanoTime of the last update; each doUpdate turns the difference into elapsed
   * milliseconds.
   */
  private long gLastTick = 0;
  /**
   * Milliseconds played, counted by this code from elapsed ticks rather than read from the player.
   */
  private int gTimeNow = 0;
  /**
   * In play mode this is the milliseconds left; in recording mode it counts milliseconds recorded
   * so far.
   */
  private int gTimeToPlay = 0;
  private String gTimeToPlayStr = "";
  /**
   * Raised by the render thread around each sleep; setState reads it from other threads to choose
   * between interrupting the thread and writing the mode directly.
   */
  private volatile boolean gThreadSleeping = false;

  /**
   * Mode handed to a sleeping thread; the InterruptedException handler in run applies it.
   */
  public int gNewThreadMode;
  public Transient gTransient = new Transient();

  private Paint gProgressCurrentPaint,gProgressFramePaint;
  RectF gProgressCurrentRectF, gProgressFrameRectF;
  RectF gImageRectF;

  /**
   * gPlayLength divides in displayremainingtime; LoadAudio sets it to 1 for an empty track so the
   * progress ratio stays finite.
   */
  private int gTrackLength = 0, gPlayLength = 0;
  private String gTrackLengthStr = "";
  private boolean gWasPlaying = false;
  /**
   * Set when playback was paused by PauseSound, so doUpdate can tell a user pause from the track
   * running out.
   */
  private boolean gSoundPaused = false;
  private int gMode = Const.MODE_NONE;                     // 0 = playing, 3 = recording, 99 = idle
  /**
   * Raised by UpdateListObject and cleared by StopRecording and SaveChanges.
   */
  private boolean gSaveChangesOnExit = false;
  private Record gParentActivity;

  private Microphone gMic;
  private int gMicLevel = 0;

  /**
   * gMicLevels is a ring of y coordinates, one per pixel column; gMicLevelsPtr is the next slot to
   * write, which is also the oldest sample.
   */
  private int gMaxMicLevelStore;
  private int[] gMicLevels;
  private int gMicLevelsPtr = 0;
  /**
   * Cleared by surfaceDestroyed so doDraw returns before touching a canvas.
   */
  private boolean gReadyToDraw = false;

  private Paint gPaint_debugtouch;



  /** Constructor */

  public RecordView(Context context, AttributeSet attrs) {
    super(context, attrs) ;

    // Seeds the tick so the first elapsed-time measurement is not measured from zero.
    gLastTick = System.nanoTime();

    SurfaceHolder holder = getHolder() ;
    // Registers surfaceCreated/Changed/Destroyed, which start the thread and size the drawing.
    holder.addCallback(this) ;


    gViewContext = context ;


    // This Handler is created on the constructing thread's looper. The render thread posts kMSG_SET_MODE and
    // kMSG_STOP_RECORDING here so SetMode and StopRecording run on that thread.
    gViewHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case Const.kMSG_SET_MODE:          // set mode
            SetMode(msg.arg1);
            break;

          case Const.kMSG_STOP_RECORDING:          // stop recording
            StopRecording() ;
            break;

          default:
            break;
        }
      }
    };



    // The thread is built here but only started from surfaceCreated, once a surface exists.
    gThread = new RecordThread(holder, context, gViewHandler) ;

    gTransient.Res = getResources();

  }

  /**
   * Reads gListItem and gParentActivity, so SetListObject and SetActivity must come first.
   */
  public void Initialise() {
    // The second argument reports whether a player already exists.
    gParentActivity.UpdateUIForMode(Const.MODE_NONE, gSound != null);

    if (gMic == null)
      gMic = new Microphone();
    // An item with no path yet keeps none, and the Microphone keeps its /dev/null default, so
    // LoadAudio's null-path branch still shows an empty track.
    if (gListItem.icon_line != null) gMic.setFilename(gListItem.icon_line);
  }

  /**
   * Unhooks the surface callbacks and drops references that other methods dereference, so it must
   * be the last call on the view.
   */
  public void Destroy() {
    getHolder().removeCallback(this);
    gViewContext = null;
    gThread = null;
    gTransient = null;
    gMicLevels = null;
    gParentActivity = null;

  }

  public RecordView.RecordThread getThread() {
    return gThread ;
  }

  /* Callback invoked when the window containing the view changes visibility
         (between GONE, INVISIBLE, and VISIBLE). For example, when the clock we
         created is replaced with a different window, the clock is gone. When the
         clock comes back, the clock visibility changes to VISIBLE. */

  @Override
  public void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

  }

  /* Callback invoked when window gains or loses focus. For instance, we lose focus
         * when a dialog is up and regain it when dialog is dismissed. */

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // Losing focus may leave the thread polling a playing track in the background; regaining it
    // resumes full drawing.
    if (!hasWindowFocus)
      gThread.pause();
    else
      gThread.do_start();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    /*
     * format is the pixel format of the surface, and width and height are its size. This runs
     * again when the screen orientation changes.
     * */

    gTransient.CanvasWidth = width;
    gTransient.CanvasHeight = height;



    if (gImageRectF == null)
      gImageRectF = new RectF();
    gImageRectF.set(0, 0, width, height);

    if (gProgressFrameRectF == null)
      gProgressFrameRectF = new RectF();
    // The bar is an eighth of the height but never below kMinProgressHeight; a height of 800 gives
    // a 100 px bar.
    float bar_height = (float) height / 8;
    if (bar_height < Const.kMinProgressHeight) bar_height = Const.kMinProgressHeight;
    gProgressFrameRectF.set(0, height - bar_height, width, height);

    if (gProgressCurrentRectF == null)
      gProgressCurrentRectF = new RectF();
    // The fill is inset 2 px inside the frame and starts with zero width; displayremainingtime
    // sets its right edge.
    gProgressCurrentRectF.left = gProgressFrameRectF.left + 2;
    gProgressCurrentRectF.top = gProgressFrameRectF.top + 2;
    gProgressCurrentRectF.bottom = gProgressFrameRectF.bottom - 2;
    gProgressCurrentRectF.right = gProgressCurrentRectF.left;

    if (gPaintTrackTime == null) {
      gPaintTrackTime = new Paint();
      gPaintTrackTime.setAntiAlias(true);
      gPaintTrackTime.setColor(Color.BLACK);
      gPaintTrackTime.setTextAlign(Paint.Align.RIGHT);
    }
    gPaintTrackTime.setTextSize(bar_height - 4);

    Rect bounds = new Rect();
    // gPaintElapsedTime is created by Initialise_Thread in surfaceCreated, which the platform
    // calls before surfaceChanged.
    gPaintElapsedTime.getTextBounds("0", 0, 1, bounds);
    // Baseline that centres a digit in the space above the bar; height 800, bar 100 and digit
    // height 60 give (800 - 100 + 60) / 2 = 380, i.e. centre 350 plus half the digit.
    gElapsedTimeOffset = (gTransient.CanvasHeight - gProgressFrameRectF.height() + bounds.height()) / 2;

    // The mic dot sits one bar height in from the right and from the top, with half a bar height
    // as radius.
    gMicIcon_x = width - bar_height;
    gMicIcon_y = bar_height;
    gMicIcon_radius = bar_height / 2;

    if (gMicIconRect == null)
      gMicIconRect = new RectF();
    gMicIconRect.set(gMicIcon_x - gMicIcon_radius, gMicIcon_y - gMicIcon_radius,
      gMicIcon_x + gMicIcon_radius, gMicIcon_y + gMicIcon_radius);

    // Drawing is allowed only once rectangles and paints match the surface size.
    gReadyToDraw = true;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    /*This is called as soon as the Surface has been created. It gets passed
     the SurfaceHolder in question.*/

    if (gThread.getState() == Thread.State.TERMINATED) {
      // A terminated Thread cannot be started again, so a fresh one is built on the same holder
      // and handler.
      gThread = new RecordView.RecordThread(getHolder(), gViewContext, gViewHandler);
    }

    // Needs a live surface because it locks the canvas to read its size.
    gThread.Initialise_Thread();
    gThread.setRunning(true);

    // After a destroy and recreate the old thread may still be looping, so it is started only when
    // not alive.
    if (!gThread.isAlive()) {
      gThread.start();
    }
  }

  /**
   * Only stops drawing; the thread keeps updating timers and the player.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    /*
     * Stop drawing once the Surface is destroyed.
     */

    gReadyToDraw = false;
  }


  /**
   * With release_if_exist false an existing player is kept and the lengths stay as they are; with
   * true it is released and rebuilt from gListItem.icon_line, trying up to kLOAD_AUDIO_RETRY_COUNT
   * times.
   */
  public void LoadAudio(boolean release_if_exist) {
    boolean loaded;
    int itry;

    // No path means an empty track: length 0 formats as 00:00, and play length 1 keeps progress at
    // zero.
    if (gListItem.icon_line == null) {
      gTrackLength = 0;
      gPlayLength = 1;
      gTrackLengthStr = gThread.FormatTime(gTrackLength);
      return;
    }

    loaded = false;

    for (itry = 0; !loaded && itry < kLOAD_AUDIO_RETRY_COUNT; ++itry) {

      // release previous sound before loading new one

      if (gSound != null) {
        if (release_if_exist) {
          gSound.release();
        }
        else {
          return;
        }
      }


      // creates a player based on the media contents of the
      // recorded file
      Uri uri = Uri.parse(gListItem.icon_line);

      // MediaPlayer.create returns a prepared player, or null when it cannot open the URI.
      gSound = MediaPlayer.create(gViewContext, uri);
      if (gSound == null) {
        // Fallback: open the file directly and hand its descriptor with offset 0 and the file's
        // full length, then prepare synchronously.
        gSound = new MediaPlayer();

        FileInputStream inputStream = null;
        try {
          long file_size = (new File(gListItem.icon_line)).length();
          inputStream = new FileInputStream(gListItem.icon_line);
          FileDescriptor fd = inputStream.getFD();

          gSound.setDataSource(fd,0,file_size);
          gSound.prepare();

        } catch (IllegalArgumentException e) {
          // Each failure releases the half-built player and leaves gSound null, so the next
          // attempt starts clean.
          gSound.release();
          gSound = null;
        } catch (IllegalStateException e) {
          gSound.release();
          gSound = null;
        } catch (IOException e) {
          gSound.release();
          gSound = null;
        } finally {
          // Closing is done on every path; MediaPlayer lets the caller close the descriptor once
          // setDataSource has returned.
          TimerFileHandler.close(inputStream);
        }


      }

      // Duration is in milliseconds.
      if(gSound != null){
        gTrackLength = gSound.getDuration();
        loaded = true;
      }
      else
        loaded = false;

      gPlayLength = gTrackLength;

    }

    // After all attempts fail the track counts as empty; gTrackLengthStr keeps whatever it held
    // before.
    if (!loaded) {
      gTrackLength = 0;
      gPlayLength = 1;
    }
    else {
      gTrackLengthStr = gThread.FormatTime(gTrackLength);
    }
  }

  public boolean IsPlayMode()
  {
    return gMode == Const.MODE_PLAY;
  }

  public void SetActivity(Record parent) {
    gParentActivity = parent ;
  }

  public void SetMode(int mode) {

    // Repeating the current mode does nothing, so neither the tick nor the counters reset and the
    // UI is not told.
    if (gMode == mode) return;

    gMode = mode;

    switch (gMode) {
      case Const.MODE_PLAY:
        // Restarting the tick keeps time spent idle from being counted as played.
        gLastTick = System.nanoTime();
        break;

      case Const.MODE_RECORDING:
        // Recording counts up from zero in the same field that play mode counts down.
        gTimeToPlay = 0;
        gThread.displayremainingtime();
        gLastTick = System.nanoTime();
        break;

      case Const.MODE_NONE:
        gThread.displayremainingtime();
        break;
    }

    if (gParentActivity != null) {
      gParentActivity.UpdateUIForMode(mode, gSound != null);
    }
  }

  /**
   * Mode goes to none first so doUpdate stops sampling and re-sending stop messages; the mic is
   * stopped before the file is reloaded, and the UI is told again because SetMode reported before
   * the new player existed.
   */
  public void StopRecording() {

    SetMode(Const.MODE_NONE);
    gMic.stop();
    LoadAudio(true);

    if (gParentActivity != null) {
      // we now know whether there is new sound to play
      gParentActivity.UpdateUIForMode(gMode, gSound != null);
    }

    gSaveChangesOnExit = false;
  }




  public void StartRecording() {
    gMicLevelsPtr = 0;
    // Every column is reset to the bottom edge, so the graph starts as empty bars; gMicLevels must
    // already be allocated by Initialise_Thread.
    for (int i = 0; i < gMaxMicLevelStore; ++ i)
      gMicLevels[i] = gTransient.CanvasHeight;
    SetMode(Const.MODE_RECORDING);
    gMic.start();
  }

  public void PlayRecording() {
    SetMode(Const.MODE_PLAY);
    gThread.StartSound();
  }

  /**
   * While recording this finishes the take like StopRecording; otherwise it only clears the
   * pending-changes flag.
   */
  public void SaveChanges() {
    if (this.gMode == Const.MODE_RECORDING) {
      SetMode(Const.MODE_NONE);
      gMic.stop();
      LoadAudio(true);

      if (gParentActivity != null) {
        gParentActivity.UpdateUIForMode(gMode, gSound != null);
      }

      gSaveChangesOnExit = false;
    } else {
      if (gSaveChangesOnExit) {
        gSaveChangesOnExit = false;
      }
    }
  }

  // Touch event control area=================================================================================================

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Touches are consumed and ignored.
    return true;
  }

  /**
   * Inner class, so it reads and writes the view's fields directly; the view's Handler carries
   * requests back to the thread that built the view.
   */
  public class RecordThread extends Thread {

    private SurfaceHolder gSurfaceHolder;
    private Context gContext;
    private volatile int gThreadMode = Const.STATE_NONE;             // 2 = drawing, 3 = sleep then update, 1 = long sleep
    private Handler gHandler;
    private boolean gRun = false;

    /**
     * Only stores handles; Initialise_Thread does the surface-dependent setup.
     */
    public RecordThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
      // get handles to some important objects
      gSurfaceHolder = surfaceHolder;
      gContext = context;
      gHandler = handler;

    }

    /**
     * lockCanvas needs an existing surface, so this runs from surfaceCreated.
     */
    public void Initialise_Thread() {
      float textheight;

      Canvas c = null;

      try {
        c = gSurfaceHolder.lockCanvas();
        synchronized (gSurfaceHolder) {

          // must have canvas to initialise

          gTransient.CanvasWidth = c.getWidth();
          gTransient.CanvasHeight = c.getHeight();
        }
      } finally {
        if (c != null) {
          gSurfaceHolder.unlockCanvasAndPost(c);
        }
      }

      // set-up relevant paint brushes

      textheight = Math.max(gTransient.CanvasWidth / 3.0f, Const.kMinTextSize);

      // Text size is a third of the width, at least kMinTextSize; a width of 480 gives 160. Paints
      // are built only once, so later size changes keep these sizes.
      if (gPaintElapsedTime == null) {
        gPaintElapsedTime = new Paint();
        gPaintElapsedTime.setTextAlign(Paint.Align.CENTER);
        gPaintElapsedTime.setTextSize(textheight);
        gPaintElapsedTime.setAntiAlias(true);
        gPaintElapsedTime.setColor(Color.WHITE);
      }

      if (gPaintElapsedTimeShadow == null) {
        gPaintElapsedTimeShadow = new Paint();
        gPaintElapsedTimeShadow.set(gPaintElapsedTime);
        gPaintElapsedTimeShadow.setColor(Color.BLUE);

      }

      if (gProgressCurrentPaint == null) {
        gProgressCurrentPaint = new Paint();
        gProgressCurrentPaint.setColor(Color.GREEN);
        gProgressCurrentPaint.setStyle(Paint.Style.FILL);
      }

      if (gProgressFramePaint == null) {
        gProgressFramePaint = new Paint();
        gProgressFramePaint.setColor(Color.WHITE);
        gProgressFramePaint.setStyle(Paint.Style.FILL);
      }

      if (gPaintMicOn == null) {
        gPaintMicOn = new Paint();
        gPaintMicOn.setColor(Color.RED);
        gPaintMicOn.setStyle(Paint.Style.FILL);
        gPaintMicOn.setStrokeWidth(2);
        gPaintMicOn.setAntiAlias(true);
      }

      if (gPaintMicOff == null) {
        gPaintMicOff = new Paint();
        gPaintMicOff.setColor(Color.GRAY);
        gPaintMicOff.setStyle(Paint.Style.FILL);
        gPaintMicOff.setAntiAlias(true);
      }

      // One stored level per pixel column; the array is reallocated only when the surface grows
      // wider.
      gMaxMicLevelStore = gTransient.CanvasWidth;
      if (gMicLevels == null || gMicLevels.length < gMaxMicLevelStore) gMicLevels = new int[gMaxMicLevelStore];

      for (int i = 0; i < gMaxMicLevelStore; ++i)
        gMicLevels[i] = gTransient.CanvasHeight;

      gTimeToPlay = 0;
      gTimeToPlayStr = FormatTime(gTimeToPlay);
    }

    /* Invoked when the view regains window focus */

    public void do_start() {
      if (gThreadMode != Const.STATE_RUNNING)
        setState(Const.STATE_RUNNING);

    }

    /* Invoked when the view loses window focus */

    public void pause() {
      // A playing track switches the thread to background polling so doUpdate can still catch its
      // end; otherwise it sleeps long. The mic is stopped in either case.
      if (gThreadMode == Const.STATE_RUNNING) {
        synchronized (sync_sound) {
          if (gSound == null)
            setState(Const.STATE_PAUSED);
          else if (gSound.isPlaying())
            setState(Const.STATE_PLAYING_BACKGROUND);
          else
            setState(Const.STATE_PAUSED);
        }
      }

      if (gMic != null)
          gMic.stop();
    }

    public void setRunning(boolean run) { this.gRun = run; }

    /**
     * A sleeping thread would not notice a plain write, so the mode is parked in gNewThreadMode
     * and the thread interrupted; run's catch clears the flag and calls back here, and this time
     * the write is direct.
     */
    public void setState(int mode) {

      // we have little choice to wake thread up if it is currently sleeping

      if (gThreadSleeping) {
        gNewThreadMode = mode;
        interrupt();
      }
      else {
        // The constant string is interned, so every call locks the same object.
        synchronized (Const.SYNC_SETSTATE) {
          this.gThreadMode = mode;
        }
      }

    }

    /**
     * Rounds up to whole seconds and caps minutes at 99: 61001 ms gives 62 s, shown as 01:02; 1 ms
     * shows 00:01, and zero or less shows 00:00.
     */
    public String FormatTime(int time) {
      String ret;
      int ss, mm;
      ret = "00:00";
      if (time <= 0) return ret;
      ss = (time + 999) / 1000;     // rounds up to the next sec, so we always at least show 1sec at start
      mm = ss / 60;
      ss = ss - 60 * mm;
      if (mm > 99) mm = 99;
      ret = String.format("%02d:%02d", mm, ss);
      return ret;
    }

    @Override
    public void run() {

      Canvas c;

      gLastTick = System.nanoTime();

      // gRun is set by setRunning; each pass acts on the current thread state.
      while (gRun) {

          c = null;
          try {
            // In running state, update and draw happen under the holder's lock, and the finally
            // posts the canvas.
            if (gThreadMode == Const.STATE_RUNNING) {

              c = gSurfaceHolder.lockCanvas();
              synchronized (gSurfaceHolder) {
                doUpdate();
                doDraw(c);
              }
            } else if (gThreadMode == Const.STATE_PLAYING_BACKGROUND) {

              c = null;
              gThreadSleeping = true;
              // When playback continues in the background, the thread wakes at least every 10 s,
              // or after the remaining play time if that is longer. doUpdate can then notice the
              // end of the track. A mode set just before the flag was raised came without an
              // interrupt, so the mode is read once more.
              if (gThreadMode == Const.STATE_PLAYING_BACKGROUND)
                sleep(Math.max(kSleepInBackGroundTime, gTimeToPlay));
              gThreadSleeping = false;
              doUpdate();

            } else if (gThreadMode == Const.STATE_PAUSED) {

              c = null;
              // Paused sleeps up to an hour; setState's interrupt ends it early.
              gThreadSleeping = true;
              if (gThreadMode == Const.STATE_PAUSED)
                sleep(kLongSleepInBackGroundTime);
              gThreadSleeping = false;

            }

          } catch (InterruptedException e) {
            // An interrupt means setState parked a new mode; applying it here writes it directly
            // because the flag is already down.
            c = null;

            gThreadSleeping = false;
            setState(gNewThreadMode);
          } finally {
            if (c != null) {
              gSurfaceHolder.unlockCanvasAndPost(c);
            }
          }


      }

    }

    /**
     * Elapsed time is whole milliseconds because the long division runs before the float
     * conversion: 16,700,000 ns gives 16. A NullPointerException ends the tick without effect, and
     * the loop tries again next pass.
     */
    private void doUpdate() {

      long now_tick;
      float elapsedms;

      try {

        if (gMode == Const.MODE_PLAY) {

          now_tick = System.nanoTime();
          elapsedms = (now_tick - gLastTick) / 1000000;
          if (elapsedms < 0) elapsedms = 0;

          gLastTick = now_tick;

          synchronized (sync_sound) {
            if (gSound != null) {

              if (gSound.isPlaying()) {
                gWasPlaying = true;

                // Play time is advanced by elapsed ticks, not read from the player.
                gTimeNow = gTimeNow + (int) elapsedms;

                gTimeToPlay = gPlayLength - gTimeNow;
                // check for automatic end
                if (gTimeToPlay < 0) {
                  // The counter overshot the track: rewind, show it as fully played, and let a
                  // background thread go back to long sleep.
                  gTimeToPlay = 0;
                  gSound.pause();
                  gSound.seekTo(0);
                  gSoundPaused = false;
                  gTimeNow = gPlayLength;
                  if (gThread.gThreadMode == Const.STATE_PLAYING_BACKGROUND){
                    gThread.setState(Const.STATE_PAUSED);
                  }
                }

                displayremainingtime();
              } else {
                // gWasPlaying makes this branch run once per stop. Message kMSG_SET_MODE with
                // MODE_NONE makes the UI thread switch to idle.
                if (gWasPlaying) {
                  gWasPlaying = false;
                  Message message = Message.obtain(gHandler, Const.kMSG_SET_MODE, Const.MODE_NONE, 0);
                  gHandler.sendMessage(message);

                  if (gSoundPaused) {
                    gSoundPaused = false;

                    gTimeNow = gTimeNow + (int) elapsedms;
                    gTimeToPlay = gPlayLength - gTimeNow;
                  } else {
                    // The player stopped without PauseSound, so the track ended on its own and is
                    // shown as complete.
                    gTimeToPlay = 0;
                    gTimeNow = gPlayLength;
                    if (gThread.gThreadMode == Const.STATE_PLAYING_BACKGROUND){
                      gThread.setState(Const.STATE_PAUSED);
                    }
                  }
                  displayremainingtime();
                }
              }
            }
          }
        } else if (gMode == Const.MODE_RECORDING) {

          now_tick = System.nanoTime();
          elapsedms = (now_tick - gLastTick) / 1000000;
          if (elapsedms < 0) elapsedms = 0;

          gLastTick = now_tick;

          // Recording time counts up toward kMaxRecordingTime.
          gTimeToPlay = gTimeToPlay + (int)elapsedms;
          displayremainingtime();

          // update the microphone level

          gMicLevel = (int) gMic.getAmplitude();
          // The level becomes a y coordinate: level times height divided by kMAX_MIC_VALUE, capped
          // at the height and subtracted from it; a level at half the maximum on an 800 px canvas
          // gives y 400.
          if (gMicLevel < 0) gMicLevel = 0;

          // put new level in array
          gMicLevels[gMicLevelsPtr] = gTransient.CanvasHeight - Math.min((gMicLevel*gTransient.CanvasHeight)/Const.kMAX_MIC_VALUE, gTransient.CanvasHeight);
          // Wraps the write position, so the oldest sample is overwritten next.
          ++gMicLevelsPtr;
          if (gMicLevelsPtr >= gMaxMicLevelStore) gMicLevelsPtr = 0;
          // Recording is capped at 15000 ms. Message kMSG_STOP_RECORDING asks the UI thread to run
          // StopRecording, and it is resent each tick until the mode leaves recording.
          if (gTimeToPlay >= kMaxRecordingTime) {
            gTimeToPlay = kMaxRecordingTime;
            gHandler.sendEmptyMessage(Const.kMSG_STOP_RECORDING);
          }
        }
      } catch (NullPointerException e) {
      }
    }

    /**
     * Refreshes the time text and the bar fill; needs surfaceChanged to have built the rectangles.
     */
    void displayremainingtime()
    {
      gTimeToPlayStr = FormatTime(gTimeToPlay);

      // Fill width is the played fraction of the inner width (frame minus the two 2 px insets):
      // width 480, 3000 of 12000 ms gives 476 * 3000 / 12000 = 119, so right is 121.
      gProgressCurrentRectF.right = gProgressCurrentRectF.left + (gTimeNow*(gProgressFrameRectF.width()-4))/(gPlayLength);
    }

    private void doDraw(Canvas canvas) {

      // A destroyed surface returns here before the canvas is used.
      if (!gReadyToDraw) return;

      try {
        float center_x = gTransient.CanvasWidth / 2.0f;
        if ((gMode == Const.MODE_PLAY)){
          canvas.drawColor(Color.BLACK);
          if (gTimeToPlayStr.length() > 0){
            // The blue copy is drawn first, offset by kShadowDelta, so the white text lands on top
            // as a shadow.
            canvas.drawText(gTimeToPlayStr, center_x + Const.kShadowDelta,
                gElapsedTimeOffset + Const.kShadowDelta, gPaintElapsedTimeShadow);
            canvas.drawText(gTimeToPlayStr, center_x, gElapsedTimeOffset, gPaintElapsedTime);
          }
          canvas.drawRect(gProgressFrameRectF, gProgressFramePaint);
          canvas.drawRect(gProgressCurrentRectF, gProgressCurrentPaint);
          // Track length sits right-aligned at the bottom-right corner of the bar.
          canvas.drawText(gTrackLengthStr, gTransient.CanvasWidth -2, gProgressCurrentRectF.bottom - 2, gPaintTrackTime);
        } else if (gMode == Const.MODE_RECORDING){
          canvas.drawColor(Color.BLACK);
          int mic_level_index;
          // Starting at the write position reads oldest first, so the newest sample lands at the
          // right edge; width 480 with pointer 100 draws slots 100..479 then 0..99.
          for(int x = 0; x < gMaxMicLevelStore; ++ x) {
            mic_level_index = gMicLevelsPtr + x;
            if (mic_level_index >= gMaxMicLevelStore) mic_level_index -= gMaxMicLevelStore;
            canvas.drawLine(x, gTransient.CanvasHeight, x, gMicLevels[mic_level_index], gPaintMicOn);
          }
          canvas.drawText(gTimeToPlayStr, center_x + Const.kShadowDelta,
              gElapsedTimeOffset + Const.kShadowDelta, gPaintElapsedTimeShadow);
          canvas.drawText(gTimeToPlayStr, center_x, gElapsedTimeOffset, gPaintElapsedTime);
          // Red dot shown only while recording.
          canvas.drawCircle(gMicIcon_x, gMicIcon_y, gMicIcon_radius, gPaintMicOn);
        } else if (gMode == Const.MODE_NONE){
          canvas.drawColor(Color.BLACK);
          if (gTimeToPlayStr.length() > 0){
            canvas.drawText(gTimeToPlayStr, center_x + Const.kShadowDelta,
                gElapsedTimeOffset + Const.kShadowDelta, gPaintElapsedTimeShadow);
            canvas.drawText(gTimeToPlayStr, center_x, gElapsedTimeOffset, gPaintElapsedTime);
          }
        }
      } catch (NullPointerException e) {
      }
    }

    /*---------------------------------------------------------------------------
     *  provide public methods to control gSound object of the player
     *---------------------------------------------------------------------------
     */


    public void PauseSound() {
      // gSoundPaused tells doUpdate that the stop that follows is a pause, not the end of the
      // track.
      synchronized (sync_sound) {
        if (gSound != null) {
          if (gSound.isPlaying()) {
            gSound.pause();
            gSoundPaused = true;
          }
        }
      }
    }

    public void ResetSound() {
      synchronized (sync_sound) {
        if (gSound != null) {
          if (gSound.isPlaying()) {
            gSound.pause();
          }
          gSound.seekTo(0);
        }
      }
      gTimeNow = 0;
      gSoundPaused = false;
      // An empty string makes doDraw skip the time text in play and idle modes.
      gTimeToPlayStr = "";
      return;
    }

    /**
     * Restarts the play clock and, when idle, starts the player with the tick taken just before
     * start; if already playing only the clock resets.
     */
    public void StartSound() {
      gTimeNow = 0;

      synchronized (sync_sound) {
        if (gSound != null) {
          if (!gSound.isPlaying()) {

            gLastTick = System.nanoTime();
            gSound.start();

            gSoundPaused = false;

          }
        }
      }
      return;
    }

    /**
     * Only rewinds the play counter; the player is left as is.
     */
    public void ReloadSound() {
      gTimeNow = 0;
      return;
    }

    public void SetListObject(TimerObject obj) {
      gListItem = obj;
    }

    /**
     * Renames the item and marks the edit as pending.
     */
    public void UpdateListObject(String record_name){
      gListItem.text_line = record_name;
      gSaveChangesOnExit = true;
    }



    /**
     * In recording and play modes the running thread is sent to long sleep, and playback is also
     * rewound; the recording mic is left running here. It always returns false.
     */
    public boolean onBackPressed() {

      switch (gMode) {
        case Const.MODE_RECORDING:

          if(gThreadMode == Const.STATE_RUNNING){
            setState(Const.STATE_PAUSED);
          }

          break;

        case Const.MODE_PLAY:

          if(gThreadMode == Const.STATE_RUNNING)
            setState(Const.STATE_PAUSED);
          ResetSound();

          break;
      }
      return false;
    }
  }
}
