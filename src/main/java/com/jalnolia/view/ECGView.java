/*
 * Draws an ECG trace on a Canvas over a light grid. Callers fill the public ecgData array and set
 * numberOfPoints. On each onDraw the view reads its size, draws 36 horizontal and 61 vertical grid
 * lines, turns ecgData into pixel y values in drawData, then strokes them as one Path. setMode
 * picks how many points span the width. The y mapping keeps a midpoint that moves only when the
 * signal's range shifts by more than a quarter.
 */
package com.jalnolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * ECG view to display ECG Wave
 */
public class ECGView extends View {
    public static final int MODE_10MM_PS = 0; //10mm/s
    public static final int MODE_20MM_PS = 1; //20mm/s
    public static final int MAX_ECG_DATA = 1500;
    /**
     * Only the first numberOfPoints entries are read, and the last of them is drawn at the left
     * edge.
     */
    public float ecgData[] = new float[MAX_ECG_DATA];
    public int numberOfPoints = 0;
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private float[] drawData = new float[MAX_ECG_DATA];//数据
    private int mMode;//10mm/s = 0  20mm/s = 1
    private int mTotalPoint = 0; //总数据点

    private static final int NUM_HORIZONTAL_LINES = 36;
    private static final int NUM_VERTICAL_LINES = 61;

    private static final int clrECG = 0xff000000;
    private static final int clrGrid = Color.rgb(244, 200, 184);

    boolean normalized = false;

    float perECGSize = 0;

    float maxY = 0;
    float minY = 0;
    float middleY = 0;
    float prevMaxY;
    float prevMinY;

    public ECGView(Context context) {
        super(context);
        init();
    }

    public ECGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 10mm/s fits 1500 points across the width and any other mode 750. Clearing normalized makes
     * the next draw rebuild the reference range.
     */
    public void setMode(int mode) {
        mMode = mode;
        if(MODE_10MM_PS == mMode) {
            mTotalPoint = 1500;
        } else {
            mTotalPoint = 750;
        }
        normalized = false;
    }

    public int getTotalPoint() {
        return mTotalPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        prepareDraw(canvas);
        drawGrid(canvas);
        drawEcg(canvas);
    }

    private void prepareDraw(Canvas canvas) {
        mHeight = getHeight();
        mWidth = getWidth();
        // Pixels per sample unit: a 595-pixel-tall view maps one unit to one pixel.
        perECGSize = mHeight * 1.0f / 595.0f;
    }

    private void drawGrid(Canvas canvas) {
        drawHLines(canvas);
        drawVLines(canvas);
    }

    private void drawVLines(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(clrGrid);
        float distance = mWidth / (NUM_VERTICAL_LINES - 1);
        for (int i = 0; i < NUM_VERTICAL_LINES; i++) {
            float x = 0;
            // Every fifth line is drawn 2 px wide to mark the large squares.
            if(i%5==0){//draw bigger grid line.
                mPaint.setStrokeWidth(2);
            }else{//for little grid line.
                mPaint.setStrokeWidth(1);
            }
            x = distance * i;
            float y1 = 0;
            float y2 = mHeight;
            canvas.drawLine(x, y1, x, y2, mPaint);
        }
    }

    private void drawHLines(Canvas canvas) {
        mPaint.reset();
        mPaint.setColor(clrGrid);
        float distance = mHeight / (NUM_HORIZONTAL_LINES - 1);
        for (int i = 0; i < NUM_HORIZONTAL_LINES; i++) {
            float y = 0;//=y1==y2
            if(i%5==0){//draw bigger grid line.
                mPaint.setStrokeWidth(2);
            }else{//for little grid line.
                mPaint.setStrokeWidth(1);
            }
            y = distance * i;
            float x1 = 0;
            float x2 = mWidth;
            canvas.drawLine(x1, y,x2, y, mPaint);
        }
    }

    private void drawEcg(Canvas canvas) {
        if(0 == numberOfPoints)
            return ;
        getDrawData();
        mPaint.reset();
        mPaint.setColor(clrECG);
        mPaint.setStrokeWidth(2);
        mPaint.setStyle(Paint.Style.STROKE);
        // Spaces points so that mTotalPoint of them run from x=0 to the right edge. Example: width
        // 1499 in 10mm/s mode gives 1 px per point. A shorter batch leaves the right side empty.
        float deltaX = mWidth * 1.0f / (mTotalPoint - 1);
        Path path = new Path();
        int index = numberOfPoints - 1;//newest point is drawn at the left edge
        float startX = 0;
        // Walks ecgData backwards, so x grows as the samples get older.
        float startY = drawData[index];
        path.moveTo(startX,startY);
        for(int i = 1; i < numberOfPoints; i++) {
            startX += deltaX;
            index--;
            startY = drawData[index];
            path.lineTo(startX, startY);
        }
        canvas.drawPath(path, mPaint);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        numberOfPoints = 0;
        setMode(MODE_10MM_PS);
    }

    /**
     * to get the Y values of the draw data by analyzing ecgData
     */
    private void getDrawData() {
        // Fewer than 85 points before the first normalization leaves drawData unchanged (zero on
        // the first pass).
        if ( !normalized && numberOfPoints >= 85 ) {
            maxY = ecgData[0];
            minY = ecgData[0];
            int index = 1;

            while ( index < numberOfPoints ) {
                if ( ecgData[index] > maxY )
                    maxY = ecgData[index];

                if ( ecgData[index] < minY )
                    minY = ecgData[index];
                index ++;
            }
            prevMaxY = maxY;
            prevMinY = minY;
            middleY = minY + (maxY - minY)*0.5f;

            normalized = true;
        }else if ( normalized ) {
            maxY = ecgData[0];
            minY = ecgData[0];
            int index = 1;

            while ( index < numberOfPoints ) {
                if ( ecgData[index] > maxY )
                    maxY = ecgData[index];

                if ( ecgData[index] < minY )
                    minY = ecgData[index];
                index ++;
            }

            // Rebase when the range grows outward by more than a quarter of the previous span; a
            // span of 0..800 tolerates up to 200 either way.
            if ( (maxY - prevMaxY) > ((prevMaxY - prevMinY) * 0.25f) ||
                    (prevMinY - minY) > ((prevMaxY - prevMinY) * 0.25f) )
            {
                prevMaxY = maxY;
                prevMinY = minY;
                middleY = minY + (maxY - minY)*0.5f;
            }
            else if ( (prevMaxY - maxY) > ((prevMaxY - prevMinY) * 0.25f) ||
                    (minY - prevMinY) > ((prevMaxY - prevMinY) * 0.25f) )
            {
                prevMaxY = maxY;
                prevMinY = minY;
                middleY = minY + (maxY - minY)*0.5f;
            }

        }

        if ( normalized ) {
            // Vertical center of the view in pixels; flat data is drawn along it.
            float valueRange =  (1.0f * mHeight / 2) ;

            if (Float.compare((maxY - minY),0.0f) == 0) {
                for (int index = 0; index < numberOfPoints; index++) {
                    drawData[index] = valueRange;
                }
            } else {
                for (int index = 0; index < numberOfPoints; index++) {
                    // Canvas y grows downward, so subtracting the sample puts larger values
                    // higher; with height 595, a sample 10 above middleY lands at 297.5-10 =
                    // 287.5.
                    drawData[index] = valueRange + (middleY - ecgData[index]) * perECGSize;
                }
            }
        }
    }

    /**
     * Must not exceed MAX_ECG_DATA, the size of ecgData and drawData.
     */
    public void setNumberOfPoint(int number) {
        numberOfPoints = number;
    }
}
