/*
 * Draws a small dark gray triangle whose horizontal position shows the value given to setInfo,
 * which stores it and invalidates the view.
 */
package com.jalnolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.jalnolia.llxprofessional.special.R;

public class FlagView extends View{

    private float scale;
    private float width;
    private float left;
    private float right;
    private float startX;
    private float startY;
    private float endY;
    private float endX;
    private int o2Value=0;

    /**
     * Geometry scales with a dimension resource. Only endX and endY feed onDraw, where the apex
     * sits at endY and the 20 px base lies 15 px below it.
     */
    public FlagView(Context context) {
        super(context);
        scale = getResources().getDimension(R.dimen.activity_horizontal_margin);
        width = 19*scale;
        left = 6*scale;
        right = 4*scale;
        startX = 1*scale;
        startY = 2*scale;
        endY = 2.5f*scale;

        endX = startX + width;
    }

    public void setInfo(int o2Value) {
        this.o2Value = o2Value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.DKGRAY);

        Path path = new Path();
        // Maps o2Value to x: values from 90 to 100 use the right third (100 is at 2/3 and 90 at the
        // far end), and values below 90 use the left two thirds. Example: 95 falls halfway through
        // the right third.
        if(o2Value>=90) {
            int temp = 100-o2Value;
            // Example: 100 gives temp 0 and x at two thirds of endX+10, and 90 gives x at endX+10.
            // Values above 100 make temp negative and move the marker left of two thirds.
            path.moveTo((endX+10)*(2f/3f) + (endX+10)*(1f/3f)*temp/10,endY);
            path.lineTo((endX+10)*(2f/3f) + (endX+10)*(1f/3f)*temp/10 - 10,endY+15);
            path.lineTo((endX+10)*(2f/3f) + (endX+10)*(1f/3f)*temp/10 + 10,endY+15);
        } else {
            // Example: 45 lands at a third of endX+10, and the initial value 0 puts the apex at
            // x=0.
            path.moveTo((endX+10)*(2f/3f) * o2Value/90f + 0,endY);
            path.lineTo((endX+10)*(2f/3f) * o2Value/90f + 0 - 10,endY+15);
            path.lineTo((endX+10)*(2f/3f) * o2Value/90f + 0 + 10,endY+15);
        }
        canvas.drawPath(path,paint);
    }
}
