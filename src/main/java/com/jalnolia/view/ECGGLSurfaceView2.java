/*
 * Draws an ECG trace with OpenGL ES 1.0 on a GLSurfaceView that repaints only when asked. Callers
 * pass sample batches to drawECG, which maps them around a tracked midpoint and writes the results
 * as y values into vertexArray; the x values were laid out earlier by initVertexArray for the
 * current ECG mode. The SceneGLRenderer made in the constructor calls DrawScene, which copies
 * vertexArray into a direct buffer and draws the grid, a line strip of pointNumber vertices and a
 * highlight dot. If the callback asks, DrawScene then passes a screenshot to it. setEcgMode
 * changes the horizontal spacing and setVoltageMode the vertical gain, both for later batches.
 */
package com.jalnolia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

/**
 * ECG view to display ECG Wave
 */
@SuppressLint("NewApi")
public class ECGGLSurfaceView2 extends GLSurfaceView implements SceneDrawer {
    private static final int DRAW_SCALE = 1;
    /**
     * Each mode's point count times its deltaX from getDeltaX comes to about 7.314, twice
     * 3.6571429, so the count spans the full x range: 2000*0.0036571429, 1000*0.0073142857,
     * 800*0.009142857 and 600*0.012190476.
     */
    public static final int ECG_MODE_0 = 1;
    public static final int ECG_MODE_0_TOTAL_POINT = 2000;
    public static final int ECG_MODE_1 = 2;
    public static final int ECG_MODE_1_TOTAL_POINT = 1000;//initial the total point number of ECG_MODE_1
    public static final int ECG_MODE_2 = 3;
    public static final int ECG_MODE_2_TOTAL_POINT = 800;
    public static final int ECG_MODE_3 = 4;
    public static final int ECG_MODE_3_TOTAL_POINT = 600;
    public static final int ECG_VOLTAGE_MODE_0 = 0;
    public static final int ECG_VOLTAGE_MODE_1 = 1;
    public static final int ECG_VOLTAGE_MODE_2 = 2;
    public static final int ECG_VOLTAGE_MODE_3 = 3;
    /**
     * drawECG writes totalNumber entries into vertexArray, so a batch above 2000 samples throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int MAX_POINT = 2000; //max data point number of ecg view in one grid divide.
    private GridRenderer grid = new GridRenderer();
    float currX = -3.6571429f; // start x of ecg
    float deltaX = 0.009142857f;//according to delta x to calculate the screen point between adjacent data point

    float max_y = 0.8f;//max VERTEX value of ecg view
    float min_y = -0.8f;//min VERTEX value of ecg view
    float top_y = 1.6f;//max VERTEX value of AXIS
    float bottom_y = -1.6f;//min VERTEX value of AXIS

    float middle_y = 0.0f;// middle VERTEX value of ecg view

    float maxY = 0;
    float minY = 0;
    float middleY = 0;
    /**
     * The span last taken as the reference; drawECG moves middleY only when a batch's extremes
     * differ from it by more than a quarter of it.
     */
    float prevMaxY;
    float prevMinY;

    int pointNumber = 0;//special number of data array
    float[] vertexArray = new float[MAX_POINT * 3];// ecg data original
    float[] highlightPointVert = new float[3];
    int highlightPointPosition = 169;//position of highlight point
    boolean normalized = false;

    /**
     * Screen units per sample unit: 3.2/595*0.5 ≈ 0.00269, the same value setVoltageMode gives for
     * ECG_VOLTAGE_MODE_1.
     */
    float perECGSize = ((top_y - bottom_y) / 595.0f ) * 0.5f;//the scale factor of the length of resistor corresponds to 1mV amplitude

    ByteBuffer vertexByteBuffer;
    FloatBuffer vertex;
    EcgCallback callback = null;

    /**
     * The value 2 is ECG_MODE_1, so by default 1000 points span the width and the highlight sits
     * at index 500.
     */
    private int mEcgMode = 2;
    private int mTotalPointNumber = 0;
    private Date drawDate = null;
    private int mEcgVoltageMode = 1;
    public ECGGLSurfaceView2(Context context) {
        super(context);
        SceneGLRenderer ecgGLRenderer = new SceneGLRenderer(this);
        super.setRenderer(ecgGLRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY); // 仅在 requestRender() 时重绘
        initVertexArray();
    }

    public ECGGLSurfaceView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        SceneGLRenderer ecgGLRenderer = new SceneGLRenderer(this);
        super.setRenderer(ecgGLRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY); // 仅在 requestRender() 时重绘
        initVertexArray();
    }

    /**
     * onNormalizeStart fires when a reference range is first set, isBusy makes drawECG call
     * onProgress(0) instead of requesting a frame, and wantsCapture is checked after every frame.
     */
    public static interface EcgCallback{

        public void onNormalizeStart();

        public void onProgress(float progress);
        public void onCapture(Bitmap bmp);
        public boolean wantsCapture();
        public boolean isBusy();

    }

    public void setCallback(EcgCallback callback) {
        this.callback = callback;
    }

    /**
     * Sample 0 goes to the right edge at x=+3.657 and later samples go further left.
     */
    public void drawECG(final float[] data, final int totalNumber)
    {
        //data may not point to memory buffer containing data,as data points to temporary memory with length "number"
        if(0 == totalNumber)
            return ;

        // The first batch of 85 or more samples sets the reference range; smaller batches before
        // that are dropped without drawing because normalized stays false.
        if ( !normalized && totalNumber >= 85 ) {
            if (callback!=null){
                callback.onNormalizeStart();
            }
            maxY = data[0];
            minY = data[0];
            int index = 1;

            while ( index < totalNumber ) {
                if ( data[index] > maxY )
                    maxY = data[index];

                if ( data[index] < minY )
                    minY = data[index];
                index ++;
            }

            prevMaxY = maxY;
            prevMinY = minY;
            // Example: min -200 and max 600 give middleY 200, which is drawn at y=0.
            middleY = minY + (maxY - minY)*0.5f;

            normalized = true;
        }
        else if ( normalized ) {
            maxY = data[0];
            minY = data[0];
            int index = 1;

            while ( index < totalNumber ) {
                if ( data[index] > maxY )
                    maxY = data[index];

                if ( data[index] < minY )
                    minY = data[index];
                index ++;
            }

            // Rebase when the peak rises or the trough falls by more than 25% of the previous
            // span; with a span of 0..800 the threshold is 200, so a new max of 1100 triggers it
            // and 950 does not.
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

        if ( normalized )
        {
            float valueRange =  ( max_y - min_y) ;

            // For a flat batch, every point goes to (max_y+min_y)/2, which is 0.
            if ( Float.compare( (maxY - minY), 0.0f ) == 0 )
                for ( int index = 0; index < totalNumber; index ++ ) {
                    vertexArray[index * 3 + 1] = ( min_y + valueRange * 0.5f );
                }
            else
                for ( int index = 0; index < totalNumber; index ++ ) {
                    // With the default gain, a sample 100 above middleY lands at about 0.269.
                    vertexArray[index * 3 + 1] = middle_y + (data[index] - middleY) * perECGSize;
                }

            // Vertices past this count keep their old y values but fall outside the strip that
            // DrawScene draws.
            pointNumber = totalNumber;

            // While the host is busy, no frame is requested; the new y values wait in vertexArray
            // for the next render.
            if(callback!=null && callback.isBusy()){
                callback.onProgress(0);
            }else{
                requestRender();
            }
        }
    }

    public void reset()
    {
        // Zero points draws an empty strip, and the next batch of 85 or more samples rebuilds the
        // reference range.
        pointNumber = 0;
        normalized = false;
        redrawForCapture();
    }

    @Override
    public void DrawScene(GL10 gl) {
        gl.glClearColor(1.0f,1.0f,1.0f,0);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        // Sized for all 2000 vertices (6000 floats, 24000 bytes), so one buffer fits every mode.
        if(vertexByteBuffer==null){
            vertexByteBuffer = ByteBuffer.allocateDirect(vertexArray.length*4);
            vertexByteBuffer.order(ByteOrder.nativeOrder());
            vertex = vertexByteBuffer.asFloatBuffer();
        }
        vertex.put(vertexArray);
        vertex.position(0);
        gl.glLoadIdentity();
        // The grid sits at z=-4 and the trace at -3.9999, just in front of it.
        gl.glTranslatef(0f, 0f, -4.0f);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);//这里渲染网格

        grid.draw(gl);
        // Set after the grid, so this green colors the trace strip.
        gl.glColor4f(0.37890625F,0.8359375F,0.37109375F,1.0f);
        gl.glDisable(GL10.GL_VERTEX_ARRAY);
        gl.glFlush();

        gl.glLoadIdentity();
        gl.glTranslatef(0f, 0f, -3.9999f);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glLineWidth(2.0f);

        gl.glVertexPointer(3,GL10.GL_FLOAT,0,vertex);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDrawArrays(GL10.GL_LINE_STRIP,0,pointNumber);
        gl.glEnable(GL10.GL_TEXTURE_2D);
         gl.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        if (normalized) {
            // The dot's y comes from vertexArray[highlightPointPosition], which holds current data
            // only when the batch reaches past that index (more than 500 points in the default
            // mode).
            if(pointNumber > highlightPointPosition) {
                drawHighlightPoint(gl);
            }
        }
        gl.glFlush();
        if(callback != null && callback.wantsCapture()){
            Bitmap bmp = savePixels(0, 0, getWidth(), getHeight(), gl);
            callback.onCapture(bmp);
        }
        vertexByteBuffer.clear();
    }

    /**
     * Reads a w by h block of the current framebuffer starting at (x,y) and returns it as an
     * ARGB_8888 Bitmap.
     */
    public static Bitmap savePixels(int x, int y, int w, int h, GL10 gl)
    {
        int b[]=new int[w*h];
        int bt[]=new int[w*h];
        IntBuffer ib=IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

        // GL rows start at the bottom, so row i is written to row h-1-i. Each pixel keeps its
        // second and top bytes and swaps its low and third bytes, exchanging red and blue for
        // Bitmap's int layout.
        for(int i=0, k=0; i<h; i++, k++) {//remember, that OpenGL bitmap is incompatible with Android bitmap //and so, some correction need.
            for(int j=0; j<w; j++) {
                int pix=b[i*w+j];
                int pb=(pix>>16)&0xff;
                int pr=(pix<<16)&0x00ff0000;
                int pix1=(pix&0xff00ff00) | pr | pb;
                bt[(h-k-1)*w+j]=pix1;
            }
        }
        Bitmap sb=Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
        return sb;

    }

    /**
     * Called from the constructors and setEcgMode; it clears pointNumber and normalized but leaves
     * old y values in place.
     */
    private  void initVertexArray(){
        // x starts at the right edge and falls by deltaX per index. All 2000 slots get an x, so
        // the ones past the mode's count lie left of -3.657.
        currX = 3.6571429f;
        getDeltaX();
        for (int index = 0; index < (MAX_POINT); index ++ ) {
            vertexArray[index * 3 + 0] = currX;
            currX -= deltaX;
            vertexArray[index * 3 + 2] = 0.0f;
        }
        // x and z of the highlight are fixed here; drawHighlightPoint copies its y from the same
        // vertex on each frame.
        highlightPointVert[0] = vertexArray[highlightPointPosition * 3 + 0];
        highlightPointVert[2] = vertexArray[highlightPointPosition * 3 + 2];
        pointNumber = 0;
        normalized = false;
    }

    private void drawHighlightPoint(GL10 gl) {
        highlightPointVert[1] = vertexArray[highlightPointPosition * 3 + 1];

        ByteBuffer buf;
        buf = ByteBuffer.allocateDirect(highlightPointVert.length * 4);
        buf.order(ByteOrder.nativeOrder());
        FloatBuffer fb = buf.asFloatBuffer();
        fb.put(highlightPointVert);
        fb.position(0);
        gl.glColor4f(0,1.0f,0,1);
        gl.glPointSize(9);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb);
        gl.glDrawArrays(GL10.GL_POINTS, 0, 1);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    public void redrawForCapture(){
        requestRender();
    }

    private void getDeltaX(){
        if(ECG_MODE_0 == mEcgMode) {
            deltaX = 0.0036571429f;
            mTotalPointNumber = ECG_MODE_0_TOTAL_POINT;
            highlightPointPosition = mTotalPointNumber / 2; //to display the highlight point in the middle of screen
        } else if(ECG_MODE_1 == mEcgMode) {
            deltaX = 0.0073142857f;
            mTotalPointNumber = ECG_MODE_1_TOTAL_POINT;
            highlightPointPosition = mTotalPointNumber / 2; //to display the highlight point in the middle of screen
        } else if(ECG_MODE_2 == mEcgMode) {
            deltaX = 0.009142857f;
            mTotalPointNumber = ECG_MODE_2_TOTAL_POINT;
            highlightPointPosition = mTotalPointNumber / 2; //to display the highlight point in the middle of screen
        } else if(ECG_MODE_3 == mEcgMode) {
            deltaX = 0.012190476f;
            mTotalPointNumber = ECG_MODE_3_TOTAL_POINT;
            highlightPointPosition = mTotalPointNumber / 2; //to display the highlight point in the middle of screen
        }
    }

    /**
     * Unknown mode values are ignored; a valid one lays out the x values again and clears
     * normalization but requests no render.
     */
    public void setEcgMode(int ecgMode)
    {
        if (ECG_MODE_0 == ecgMode || ECG_MODE_1 == ecgMode ||
                ECG_MODE_2 == ecgMode || ECG_MODE_3 == ecgMode) {
            mEcgMode = ecgMode;
            initVertexArray();
        }
    }

    /**
     * 波型图上下拉伸动作函数
     * @param mECGVoltage
     */
    public void setVoltageMode(int mECGVoltage)
    {
        // Base gain is 3.2/595 ≈ 0.005378; modes 1 and 2 divide it by 2 and 5, and every other
        // value, mode 3 included, divides it by 10. Only later drawECG calls use the new gain.
        if(mECGVoltage == ECG_VOLTAGE_MODE_0) {
            perECGSize = ((top_y - bottom_y) / 595.0f);
        } else if(ECG_VOLTAGE_MODE_1 == mECGVoltage) {
            perECGSize = ((top_y - bottom_y) / 595.0f);
            perECGSize = perECGSize / 2.0f;
        } else if(ECG_VOLTAGE_MODE_2 == mECGVoltage) {
            perECGSize = ((top_y - bottom_y) / 595.0f);
            perECGSize = perECGSize / 5.0f;
        } else {
            perECGSize = ((top_y - bottom_y) / 595.0f);
            perECGSize = perECGSize / 10.0f;
        }
        perECGSize *= DRAW_SCALE;
    }
}
