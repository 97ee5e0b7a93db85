/*
 * Checks CanvasClock's arithmetic and drawing without a screen. Update takes the remaining
 * milliseconds and works out how many of 720 segments are uncovered, together with the time text
 * rounded up to whole seconds. update_timer_value sets the period and its text.
 * update_background_image loads a drawable or an own JPEG with a mask. Each test builds a fresh
 * clock through clock(), drawing on a 320x400 bitmap when it needs to.
 */
package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.elralin.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

public class CanvasClockTest extends AppCase {

	static Resources res() {
		return RuntimeEnvironment.getApplication().getResources();
	}

	/** A clock of radius 150 around (160, 200), as GameView makes it, on the app's resources. */
	static CanvasClock clock() {
		// Only the resources are filled in, and the clock is made active before any update.
		Transient t = new Transient();
		t.Res = res();
		CanvasClock c = new CanvasClock(t, 160, 200, 150, Color.GREEN);
		c.update_background_circle(Color.BLUE);
		c.set_active(true);
		return c;
	}

	@Test
	public void updateUncoversElapsedSegmentsAndRoundsTheTimeUp() {
		CanvasClock c = clock();
		c.update_timer_value(60000);
		c.Update(45000);
		// Elapsed time is 60000 - 45000 = 15000, which is a quarter of the period, and a quarter
		// of 720 is 180.
		assertEquals(180, c.gUncoveredSegment);
		assertEquals("00:45", c.gTimeText);
		Bitmap screen = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		c.Draw(new Canvas(screen));
		// the first quarter (12 to 3 o'clock) shows the circle, the rest is covered
		assertEquals(Color.BLUE, screen.getPixel(220, 140));
		// Points in the lower-left and upper-left quarters stay covered by the green face.
		assertEquals(Color.GREEN, screen.getPixel(100, 260));
		assertEquals(Color.GREEN, screen.getPixel(100, 140));

		c.Update(0);
		// At 0 remaining all 720 segments are uncovered; at the full period none are.
		assertEquals(720, c.gUncoveredSegment);
		assertEquals("00:00", c.gTimeText);
		c.Update(60000);
		assertEquals(0, c.gUncoveredSegment);
		assertEquals("01:00", c.gTimeText);
		c.Update(1);
		// A single remaining millisecond rounds up to a whole second.
		assertEquals("00:01", c.gTimeText);
	}

	@Test
	public void periodTextTruncatesAndNegativeOrNaNPeriodsAreIgnored() {
		CanvasClock c = clock();
		c.update_timer_value(90000);
		// 90000 ms shows as minutes and seconds; 45000, being under a minute, shows only the
		// seconds.
		assertEquals("01:30", c.gTotalMSperRevStr);
		c.update_timer_value(45000);
		assertEquals("45", c.gTotalMSperRevStr);
		c.update_timer_value(-1);
		c.update_timer_value(Float.NaN);
		assertEquals("45", c.gTotalMSperRevStr);
		c.Update(22500);
		// 22500 left of 45000 is half, so 360 segments, which proves the -1 and NaN calls left the
		// period unchanged.
		assertEquals(360, c.gUncoveredSegment);
		c.update_timer_value(999);
		// 999 ms truncates to zero whole seconds, and the text is then empty.
		assertEquals("", c.gTotalMSperRevStr);
	}

	@Test
	public void backgroundImageIsTheTimersDrawableOrTheMaskedOwnPicture() throws Exception {
		CanvasClock c = clock();
		c.update_background_image("icon_sheep");
		Bitmap image = field(c, "gBackGroundImage");
		assertTrue(image.sameAs(BitmapFactory.decodeResource(res(), R.drawable.sheep)));
		// 40..280 and 80..320 span 240 around (160, 200), a radius of 120, which is 0.8 of the
		// clock's 150. The clock drawable below fills the full 300.
		assertEquals(new RectF(40, 80, 280, 320), c.gBackGroundImageRect);
		// Built-in drawables get no mask; only own pictures are clipped by circle_mask.
		assertNull(field(c, "gBackGroundMask"));

		c.update_background_image("noimage");
		assertNull(field(c, "gBackGroundImage"));

		c.update_background_image("icon_clock");
		assertTrue(((Bitmap) field(c, "gBackGroundImage")).sameAs(BitmapFactory.decodeResource(res(), R.drawable.clock)));
		assertEquals(new RectF(10, 50, 310, 350), c.gBackGroundImageRect);

		File jpg = new File(Host.DATA, "img1.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		c.update_background_image(jpg.getPath());
		image = field(c, "gBackGroundImage");
		// The JPEG is kept at its own 40x30 size, and only its draw rect is fitted to the clock.
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
		assertTrue(((Bitmap) field(c, "gBackGroundMask")).sameAs(BitmapFactory.decodeResource(res(), R.drawable.circle_mask)));
		assertEquals(new RectF(10, 50, 310, 350), c.gBackGroundImageRect);
	}
}
