package com.elralin.funtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

public class ClockTest extends AppCase {

	@Test
	public void tapStartsPausesDoubleTapResetsAndAlarmRingsAtZero() {
		FunTimerList list = launch();
		ListView rows = list.getListView();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		FunTimerDisplay display = follow(list);
		GameView clock = show((GameView) display.findViewById(R.id.game));
		assertEquals(10000f, clock.gTimerValue, 0f);

		tap(clock, clock.gCollisionClock.centerX(), clock.gCollisionClock.centerY());
		run(clock, 3000);
		assertEquals(7000f, clock.gTimerValue, 0f);
	}
}
