/*
 * Holds shared runtime state as plain fields: screen and canvas sizes, rotation, scaling factors,
 * tracking for two touch pointers, debug drawing settings, the activity and its sound players.
 */
package com.elralin.funtimer;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.view.Surface;

public class Transient {
	Resources Res;

	public Point gShadowDelta = new Point( 2, 2 );

	/**
	 * Defaults match the 480x800 WVGA layout that scale_from_wvga is measured from.
	 */
	public int ScreenWidth = 480, ScreenHeight = 800;
	public int CanvasWidth = 480, CanvasHeight = 800;
	public int Rotation = Surface.ROTATION_0;
	public int Border = 0;

	public float  scale_from_wvga = 1.0f; // scale from WVGA resolution
	public float BitmapScale = 1.0f;
	public float Density =  1.0f;

	// multi-touch processing information
	int touch_Action = -1;
	/**
	 * Starts at -1, which is outside Android's non-negative pointer ids.
	 */
	int touch1_PID = -1;
	long touch1_up_EventTime = 0, touch1_down_EventTime = 0;
	float touch1_down_X = 0, touch1_down_Y = 0, touch1_up_X = 0, touch1_up_Y = 0;
	int touch2_PID = -1;
	long touch2_up_EventTime = 0, touch2_down_EventTime =0;
	float touch2_down_X = 0, touch2_down_Y = 0, touch2_up_X = 0, touch2_up_Y = 0;

	public boolean ShowDebugRect = false;
	public Paint DebugRectPaint = new Paint();


	Activity ThisActivity;

	/**
	 * These fields stay null until they are assigned.
	 */
	MediaPlayer sound_warning, sound_alarm, sound_tick, sound_tick_next;
}
