/*
 * Serializable record of one timer's id, text, icon string, time value and color, all in public
 * fields.
 */
package com.elralin.funtimer;

import java.io.Serializable;

public class TimerObject implements Serializable {

	private static final long serialVersionUID = 1L;
	public int gObjectID;
	public String text_line;
	public String icon_line;
	public int time_line;
	public int gColor;

}
