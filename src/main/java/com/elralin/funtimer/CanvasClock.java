/*
 * Draws a circular countdown clock on a Canvas: a coloured disc, an optional background bitmap and
 * mask, radial cover lines over the part of one revolution not yet elapsed, the remaining time as
 * mm:ss below the circle and the revolution length above it. The constructor precomputes one rim
 * point per segment. update_timer_value sets the milliseconds per revolution, and Update turns the
 * current time into a count of uncovered segments and a time string. Draw and Update act only
 * after set_active(true).
 */
package com.elralin.funtimer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class CanvasClock
{
	private final static boolean		FUNCDEBUG=false;
	public	final static int			kDEFAULT_SEGMENTS=720;
	public	final static float			kCoverRectWidth=4.0f;
	public	final static float			kImagePercentageRadius=0.8f,kImagePercentageRadiusOwnImage=0.7f;

	/**
	 * Read from R.integer.max_segments, defaulting to 720; gCoverUp holds this many rim points.
	 */
	public	 	int						gTotalSegments;
	private	 	Transient				gTransient;
	private		boolean					gActive;
			float					gClockCenterX,gClockCenterY,gClockRadius;
			PointF[]				gCoverUp;
			/**
			 * Segments from gUncoveredSegment up to gTotalSegments are drawn as cover lines.
			 */
			int						gUncoveredSegment=0,gClock_Cover_Colour=0xff00ff00;
			Paint					gPaintBackGroundCircle=new Paint(),gPaintCoverUp=new Paint();
			Paint					gPaintTimeText,gPaintTimeTextShadow;
			String					gTimeText="";
			float					gImagePercentageRadius=kImagePercentageRadius;
			PointF					gTimeTextPos=new PointF();
			PointF					gTotalMSperRevPos=new PointF();
			float					gTotalMSperRev;
			String					gTotalMSperRevStr="";
			private Bitmap			gBackGroundImage=null,gBackGroundMask=null;
			RectF					gBackGroundImageRect=new RectF();
			
	public CanvasClock(Transient transient_data, float x, float y, float radius, int back_col)
	{
		this.gTransient=transient_data;
		
		// save clock parameters
		gClockCenterX=x;gClockCenterY=y;gClockRadius=radius;
		// The radius is capped by both centre coordinates. For example, centre (100,300) with
		// a requested radius of 150 gives 100.
		gClockRadius=Math.min(Math.min(gClockCenterX,gClockCenterY),gClockRadius);
		gClock_Cover_Colour=back_col;
		
		// setup default cover paint && segment count
		gPaintCoverUp.setColor(gClock_Cover_Colour);
		float stroke_width=kCoverRectWidth;

        try
		{
        	// Missing integer resources throw NotFoundException, which falls back to the defaults.
        	stroke_width=gTransient.Res.getInteger(R.integer.stroke_width);
		}
		catch (Resources.NotFoundException e2)
		{
			stroke_width=kCoverRectWidth;
		}
		
		try
		{
			gTotalSegments=gTransient.Res.getInteger(R.integer.max_segments);
		} catch (Resources.NotFoundException e)
		{
			gTotalSegments=kDEFAULT_SEGMENTS;
		}
		gPaintCoverUp.setStrokeWidth(stroke_width);

		// create an array of points representing the end of segment each
		if(gCoverUp==null)
		{
			gCoverUp=new PointF[gTotalSegments];
			for(int i=0;i<gTotalSegments;++i)
			{
				// Shifting by -π/2 puts segment 0 at the top, and segments run clockwise because
				// screen y grows downward. With 720 segments, i=180 gives theta 0, the rightmost
				// point.
				double theta=i*(Math.PI*2.0/gTotalSegments);
				theta-=Math.PI/2.0;

				gCoverUp[i]=new PointF();
				gCoverUp[i].x=gClockCenterX+(float)(gClockRadius*Math.cos(theta));
				gCoverUp[i].y=gClockCenterY+(float)(gClockRadius*Math.sin(theta));
			}
		}

		// Text size is a quarter of the radius, but never below Const.kMinTextSize.
		float size=Math.max(gClockRadius/4.0f, Const.kMinTextSize);
		
		if(gPaintTimeText==null)
		{ 
			gPaintTimeText=new Paint();
			gPaintTimeText.setTextAlign(Paint.Align.CENTER);
			gPaintTimeText.setTextSize(size);
			gPaintTimeText.setAntiAlias(true);
			gPaintTimeText.setColor(Color.WHITE);
		}
		
		if(gPaintTimeTextShadow==null)
		{ 
			gPaintTimeTextShadow=new Paint();
			gPaintTimeTextShadow.set(gPaintTimeText);
			gPaintTimeTextShadow.setColor(Color.BLACK);
		}
		
		// The time text sits one text size below the rim; the revolution label sits one text size
		// below the top of the rim, inside the circle.
		gTimeTextPos.x=gClockCenterX;gTimeTextPos.y=gClockCenterY+gClockRadius+size;
		gTotalMSperRevPos.x=gClockCenterX;gTotalMSperRevPos.y=gClockCenterY-gClockRadius+size;
	}
	
	
	public void Draw(Canvas canvas)
	{		
		if(!gActive)
			return;
		
		canvas.drawCircle(gClockCenterX, gClockCenterY, gClockRadius,gPaintBackGroundCircle);
		
		if(gBackGroundImage!=null)
		{
			canvas.drawBitmap(gBackGroundImage, null, gBackGroundImageRect, null);

			if(gBackGroundMask!=null)
				canvas.drawBitmap(gBackGroundMask, null, gBackGroundImageRect, null);
		}
		
		canvas.drawText(gTimeText,gTimeTextPos.x, gTimeTextPos.y, gPaintTimeText);

		// At gUncoveredSegment == gTotalSegments no lines are drawn; at 0 the whole face is
		// covered.
		for(int i=gUncoveredSegment;i<gTotalSegments;++i)
			canvas.drawLine(gClockCenterX, gClockCenterY, gCoverUp[i].x, gCoverUp[i].y, gPaintCoverUp);
        
		// The shadow is drawn first at a kShadowDelta offset, and the label is drawn over it.
		canvas.drawText(gTotalMSperRevStr,gTotalMSperRevPos.x+Const.kShadowDelta, gTotalMSperRevPos.y+Const.kShadowDelta, gPaintTimeTextShadow);
		canvas.drawText(gTotalMSperRevStr,gTotalMSperRevPos.x, gTotalMSperRevPos.y, gPaintTimeText);
	}
	
	private String DisplayTimeText(int _ms)
	{
		// Adding 999 rounds up to whole seconds: 1 ms shows 00:01, 61000 ms shows 01:01 and 0
		// shows 00:00.
		int ms=_ms+999;
		int	secs=ms/1000;
		if(secs<=0)
			return "00:00";
		else
		{
			int mins=secs/60;
			secs-=mins*60;
			return String.format("%02d:%02d",mins,secs);
		}
	}

	public void Update(float time_ms)
	{
		if(!gActive)
			return;

		if(time_ms==0)
		{
			// Zero time uncovers every segment, so no cover lines are drawn.
			gUncoveredSegment=gTotalSegments;
		}
		else
		{
			// Time is reduced to its position within one revolution. With 60000 ms per revolution,
			// 720 segments and 90000 ms, rev is 1, rev_ms is 30000 and 720-360 gives 360, so the
			// second half stays covered.
			int rev=(int)(time_ms/gTotalMSperRev);
			float rev_ms=time_ms-rev*gTotalMSperRev;
			gUncoveredSegment=gTotalSegments-(int)((rev_ms*gTotalSegments)/gTotalMSperRev);
			// An exact multiple of the revolution gives gTotalSegments, which is reset to 0 so the
			// face shows fully covered.
			if(gUncoveredSegment>=gTotalSegments)
				gUncoveredSegment=0;
			else if(gUncoveredSegment<0)
				gUncoveredSegment=0;
		}
				
		gTimeText=DisplayTimeText((int)time_ms);
	}
	
	public void update_background_image(String file_path)
	{
		String probable_resource_name="";
		int cut_off=5;
		gBackGroundMask=null;
		try {
			// "noimage" clears the image. Any other path loses its first five characters, so
			// "file:clock" gives "clock"; a path shorter than five characters leaves the name
			// empty.
			if(file_path.contentEquals("noimage"))
			{
				gBackGroundImage=null;
				return;
			}
			
			// strip the "file:" prefix
			probable_resource_name=file_path.substring(cut_off);
		} catch (IndexOutOfBoundsException e){;}

		// "clock" and .jpg images fill the whole radius, and .jpg images also get the circle mask;
		// all others use 0.8 of the radius.
		if(probable_resource_name.contentEquals("clock"))
			gImagePercentageRadius=1.0f;
		else if(probable_resource_name.endsWith(".jpg"))
		{
			gImagePercentageRadius=1.0f;
			gBackGroundMask=BitmapFactory.decodeResource(gTransient.Res, R.drawable.circle_mask);
		}
		else
			gImagePercentageRadius=kImagePercentageRadius;
		
		float r=gClockRadius*gImagePercentageRadius;

		gBackGroundImageRect.set(gClockCenterX-r, gClockCenterY-r, gClockCenterX+r, gClockCenterY+r);
		
		if(gTransient!=null)
		{
			String package_name=Const.kPackageName;
			// The stripped name is tried as a drawable in the app package. If it is found (id
			// above 0) it is decoded from resources; otherwise the full file_path is decoded as a
			// file.
			int resource_id=gTransient.Res.getIdentifier(probable_resource_name, "drawable",package_name);
			if(resource_id>0)
			{
				gBackGroundImage=BitmapFactory.decodeResource(gTransient.Res,resource_id);
			}
			else
			{
				gBackGroundImage = BitmapFactory.decodeFile(file_path);					
			}
		}
	}
	
	public void update_background_circle(int colour)
	{
		gPaintBackGroundCircle.setColor(colour);
	}
	
	public void update_timer_value(float time_ms)
	{
		// The negated test also rejects NaN, which fails every comparison.
		if(!(time_ms>=0))
			return;
		
		gTotalMSperRev=time_ms;
		
		// bit of a fudge to display time in mm:ss format..
		time_ms+=0.0;
		// The label truncates to whole seconds: under 1 s it is empty, under a minute it is bare
		// seconds ("45"), otherwise mm:ss (125000 ms gives "02:05").
		int secs=(int)(time_ms/1000);
		if(secs<=0)
			gTotalMSperRevStr="";
		else
		{
			int mins=secs/60;
			secs-=mins*60;
			
			if(mins>0)
				gTotalMSperRevStr=String.format("%02d:%02d",mins,secs);
			else
				gTotalMSperRevStr=String.valueOf(secs);
		}
	}
	
	public void set_active(boolean state)
	{
		gActive=state;
	}

	public void CoverImage(Color col)
	{
		if(gCoverUp==null)
		{
			gCoverUp=new PointF[gTotalSegments];
			for(int i=0;i<gTotalSegments;++i)
			{
				double theta=i*(Math.PI*2.0/gTotalSegments);
	
				gCoverUp[i].x=gClockCenterX+(float)(gClockRadius*Math.cos(theta));
				gCoverUp[i].y=gClockCenterY+(float)(gClockRadius*Math.sin(theta));
			}
		}
		
	}
}
