/*
 * Draws a horizontal blood oxygen bar in three colored sections marked 0%, 90%, 95% and 100%, with
 * a triangle marker under the bar at the value's position, a baseline, and a legend of colored
 * squares with level labels. The bar's length follows the screen width passed to the constructor,
 * and everything is painted in onDraw.
 */
package com.jalnolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.jalnolia.base.BaseApplication;
import com.jalnolia.llxprofessional.special.R;

public class DrawView extends View{
	
	private Canvas canvas = null;
	
	/**
	 * Field initializers run before the constructor body, so startY and endY come from this
	 * dimension while endX is replaced there.
	 */
	private float scale = this.getResources().getDimension(R.dimen.activity_horizontal_margin);
	private float width = scale * 19;
	private float startX = scale * 1;
	private float startY = scale * 2;
	private float endY = scale * 2.5f;
	private float endX = startX + width;
	private int bloodO2Value = 0;
	private int screenWidth = 0;
	
	public DrawView(Context context, int swidth, int value){
		super(context);
		screenWidth = swidth;
		bloodO2Value = value;
		// For example, a 1080-pixel screen with startX of 16 gives endX 1016, so the bar spans x
		// 10 to 1026.
		endX = startX + screenWidth - 80;
	}
	
	@Override
	protected void onDraw(Canvas c){
		super.onDraw(c);
		canvas = c;
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#FD6E50"));
		paint.setAntiAlias(true);
		// The full-width rounded bar is painted first, and the next two shapes cover its right
		// third, so only the first two thirds keep this color.
		RectF oval = new RectF(10,startY,10+endX,endY);
		canvas.drawRoundRect(oval, 10, 10, paint);
		
		RectF oval2 = new RectF((10+endX)*(2f/3),startY,14+endX,endY);
		paint.setColor(Color.parseColor("#48CFAE"));
		canvas.drawRoundRect(oval2, 10, 10, paint);
		
		// This square-cornered rectangle covers the 2/3 to 5/6 span, which leaves the second bar
		// visible only in the last sixth.
		RectF oval3 = new RectF((10+endX)*(2f/3),startY,(10+endX)*(5f/6),endY);
		paint.setColor(Color.parseColor("#F6BB43"));
		canvas.drawRect(oval3,paint);

		paint.setColor(Color.parseColor("#3AB1DB"));
		
		// Up to 90, the marker moves linearly over the first two thirds, and each point above 90
		// adds a thirtieth of endX. With endX 900, a value of 45 puts the apex at 306 and 95 puts
		// it at 756.
		if(bloodO2Value <= 90){
			Path path = new Path();
			path.moveTo(endX*2/3/90*bloodO2Value-4, endY+10);
			path.lineTo(endX*2/3/90*bloodO2Value+6, endY);
			path.lineTo(endX*2/3/90*bloodO2Value+16, endY+10);
			canvas.drawPath(path, paint);
		}else{
			int overNinety = bloodO2Value-90;
			Path path = new Path();
			path.moveTo(endX*2/3+endX/3/10*overNinety-4, endY+10);
			path.lineTo(endX*2/3+endX/3/10*overNinety+6, endY);
			path.lineTo(endX*2/3+endX/3/10*overNinety+16, endY+10);
			canvas.drawPath(path, paint);
		}
		
		paint.setColor(Color.DKGRAY);
		canvas.drawLine(10, endY+10, 14+endX, endY+11,paint);
		
		// The legend squares reuse the three section colors and sit left of the matching labels
		// drawn at the end.
		RectF f = new RectF(10, endY+31,40,endY+61);
		paint.setColor(Color.parseColor("#FD6E50"));
		canvas.drawRect(f, paint);
		RectF f2 = new RectF(endX/2-50, endY+31,endX/2-20,endY+61);
		paint.setColor(Color.parseColor("#F6BB43"));
		canvas.drawRect(f2, paint);
		RectF f3 = new RectF(endX-170, endY+31,endX-140,endY+61);
		paint.setColor(Color.parseColor("#48CFAE"));
		canvas.drawRect(f3, paint);
		
		paint.setTextSize(25);
		paint.setColor(Color.DKGRAY);
		canvas.drawText("0%", 10, startY-10, paint);
		canvas.drawText("90%", (10+endX)*(2f/3)-30, startY-10, paint);
		canvas.drawText("95%", (10+endX)*(5f/6)-30, startY-10, paint);
		canvas.drawText("100%", endX-50, startY-10, paint);
		canvas.drawText(BaseApplication.appResources.getString(R.string.too_dangerous), 70, endY+53, paint);
		canvas.drawText(BaseApplication.appResources.getString(R.string.dangerous), endX/2+10, endY+53, paint);
		canvas.drawText(BaseApplication.appResources.getString(R.string.regular), endX-110, endY+53, paint);
		
	}
}
