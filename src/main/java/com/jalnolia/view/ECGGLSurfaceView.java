/*
 * Draws an ECG trace with OpenGL ES 1.x as a line strip over a grid, rendering only when a frame
 * is requested. initVertexArray lays out fixed X positions for every vertex according to the mode.
 * drawECG writes the Y of the first count vertices from scaled voltages and requests a frame.
 * DrawScene, the SceneDrawer method handed to the renderer built in the constructor, copies
 * vertexArray into a direct buffer and draws pointNumber vertices plus a highlight dot.
 * OnEcgCallback lets the owner hold back rendering and receive captured frames.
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

@SuppressLint("NewApi")
public class ECGGLSurfaceView extends GLSurfaceView implements SceneDrawer {

	private GridRenderer grid = new GridRenderer();
	/**
	 * Both currX and deltaX are overwritten in initVertexArray before any vertex is placed.
	 */
	float currX = -3.6571429f;
	
	
	float deltaX = 0.009142857f;
	
	/**
	 * Here max_y and min_y only set the flat-line height when a batch has no spread, while top_y
	 * and bottom_y give the 3.2 span that perECGSize divides.
	 */
	float max_y = 0.8f, min_y = -0.8f;
	float top_y = 1.6f, bottom_y = -1.6f;
	float middle_y = 0.0f;
	int pointNumber = 0;/*count of total draw vertex*/
	/**
	 * X positions are laid out for all 15750 vertices, and the largest mode total of 15000 fits
	 * inside that.
	 */
	public final static int MAX_POINT = 15750;/*max count of draw vertex*/
	float [] vertexArray = new float [MAX_POINT * 3];
	FloatBuffer vertex;
	ByteBuffer byteVertexBuffer;
	float [] highlightPointVert = new float [3];
	/**
	 * getDeltaX resets this to half the mode's total, so with the default mode it becomes 500.
	 */
	int highlightPointPosition = 169;
	boolean normalized = false;
	float minY,maxY;
	float prevMaxY,prevMinY;
	float middleY;
	/**
	 * The starting value equals what setVoltageMode gives for the half-voltage mode: 3.2 / 595 /
	 * 2, about 0.00269 per voltage unit.
	 */
	float perECGSize = (top_y - bottom_y) / 595 * 1 / 2;

	private final static int DRAW_SCALE = 1;
	
	public final static int ECG_MODE_0 = 1;
	
	public final static int ECG_MODE_1 = 2;
	
	public final static int ECG_MODE_2 = 3;
	
	public final static int ECG_MODE_3 = 4;
	
	
	public final static int ECG_MODE_0_TOTAL_POINT = 2000;
	public final static int ECG_MODE_1_TOTAL_POINT = 1000;
	public final static int ECG_MODE_2_TOTAL_POINT = 15000;
	public final static int ECG_MODE_3_TOTAL_POINT = 800;
	
	private int mEcgMode = ECG_MODE_1;	/*default*/
	private int mTotalPointNumber = 0;
	
	
	public final static int ECG_VOLTAGE_MODE_0 = 0;
	/* full voltage*/
	
	public final static int ECG_VOLTAGE_MODE_1 = ECG_VOLTAGE_MODE_0+1;
	/* half of full*/
	
	public final static int ECG_VOLTAGE_MODE_2 = ECG_VOLTAGE_MODE_0+2;
	/* One fifth of full*/
	
	public final static int ECG_VOLTAGE_MODE_3 = ECG_VOLTAGE_MODE_0+3;
	/* One Tenth of full*/
	
	
	private int mEcgVoltageMode = ECG_VOLTAGE_MODE_1;	/*default*/

	
	
	/**
	 * onNormalizeStart fires before the first baseline is measured, and isBusy replaces a render
	 * request with onOffsetChanged(0). shouldCapture is checked every frame, and onCaptured
	 * receives the bitmap.
	 */
	public interface OnEcgCallback{
		void onNormalizeStart();
		void onOffsetChanged(float offset);
		void onCaptured(Bitmap bitmap);
		boolean shouldCapture();
		boolean isBusy();
	}
	
	public ECGGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new SceneGLRenderer(this));
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		initVertexArray();
	}
	public ECGGLSurfaceView(Context context) {
		super(context);
		setRenderer(new SceneGLRenderer(this));
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		initVertexArray();
	}
	
	OnEcgCallback callback = null;
	public void setCallback(OnEcgCallback callback){
		this.callback = callback;
	}
	/**
	 * count must not exceed voltages.length or MAX_POINT. While not normalized, a batch of fewer
	 * than 85 samples changes nothing.
	 */
	public void drawECG(float [] voltages, int count){
		if(count == 0){
			return;
		}
		
		
		if(!normalized && count >= 85){
			if(callback != null){
				callback.onNormalizeStart();
			}
			maxY = minY = voltages[0];
			for(int i=1; i<count; i++){
				if(voltages[i] > maxY){
					maxY = voltages[i];
				} 
				if(voltages[i] < minY){
					minY = voltages[i];
				}
				
			}
			prevMaxY = maxY;
			prevMinY = minY;
			middleY = minY + (maxY - minY) * 0.5f;
			normalized = true;
		}else if(normalized){	
			maxY = minY = voltages[0];
			for(int i=1; i<count; i++){
				if(voltages[i] > maxY){
					maxY = voltages[i];
				}
				if(voltages[i] < minY){
					minY = voltages[i];
				}
			}
			// The baseline is recentred only when the range moves by more than a quarter of the
			// previous span. With a previous range of 100 to 200, a new max of 230 exceeds the
			// threshold of 25, so middleY becomes the new midpoint. Smaller drifts keep the old
			// centre.
			if( (maxY - prevMaxY > (prevMaxY -prevMinY) * 0.25f) || (prevMinY - minY > (prevMaxY -prevMinY) * 0.25f) ){
				prevMaxY = maxY;
				prevMinY = minY;
				middleY = minY + (maxY - minY) * 0.5f;
			}else if((prevMaxY - maxY > (prevMaxY -prevMinY) * 0.25f)|| (minY- prevMinY > (prevMaxY -prevMinY) * 0.25f)) {
				prevMaxY = maxY;
				prevMinY = minY;
				middleY = minY + (maxY - minY) * 0.5f;
			}
		}
		
		if(normalized){
			float range = max_y - min_y;
			float gap = maxY - minY;
			
		// When the batch has no spread, every point sits at min_y + 0.8 = 0.
		if (Float.compare(gap, 0) == 0) {
			float heightMiddle = min_y + range * 0.5f;
			for (int i = 0; i < count; i++) {
				vertexArray[i * 3 + 1] = heightMiddle;
			}
		} else {
			for (int i = 0; i < count; i++) {
				// For example, a voltage 100 above middleY at the default scale lands at y ≈
				// 0.269.
				vertexArray[i * 3 + 1] = middle_y + (voltages[i] - middleY)  * perECGSize;
			}
		}
		
			pointNumber = count;
			
			// While the owner reports busy, no frame is requested, so the stored Y values wait for
			// a later render.
			if(callback != null && callback.isBusy()){
				callback.onOffsetChanged(0);
			}else{
				requestRender();
			}
		}
	
	}	
	
	/**
	 * With pointNumber at zero, the next frame draws no trace, and the next batch measures a fresh
	 * baseline.
	 */
	public void reset(){
		pointNumber = 0;
		normalized = false;
		requestRender();
	}
	@Override
	public void DrawScene(GL10 gl) {
		gl.glClearColor(29.0f/256.0f, 18.0f/256.0f, 17.0f/256.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	

		// The direct, native-order buffer is allocated once, at 4 bytes per float, then refilled
		// from vertexArray each frame and rewound for glVertexPointer.
		if(null == byteVertexBuffer) {
			byteVertexBuffer = ByteBuffer.allocateDirect(4 * vertexArray.length);
			byteVertexBuffer.order(ByteOrder.nativeOrder());
			vertex = byteVertexBuffer.asFloatBuffer();
		}
		vertex.put(vertexArray);
		
		vertex.position(0);
		gl.glLoadIdentity();
		
		// The grid is drawn at z -4 and the trace at -3.9999, which keeps the trace just in front
		// of it.
		gl.glTranslatef(0.0f, 0.0f, -4.0f);
		//render grid
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		grid.draw(gl);
		// The trace color is set here and stays in effect for the line strip drawn below.
		gl.glColor4f(97.0f/256.0f, 214.0f/256.0f, 95.0f/256.0f, 1.0f);
		gl.glDisable(GL10.GL_VERTEX_ARRAY);
		gl.glFlush();
		
		gl.glLoadIdentity();
		gl.glTranslatef(0.0f, 0.0f, -3.9999f);
		
		
		
		//draw ecg
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);	
		gl.glLineWidth(2);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertex );
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_TEXTURE_COORD_ARRAY);
		// Only the first pointNumber vertices are drawn, so X positions beyond the current batch
		// stay unused.
		gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, pointNumber); //point number	
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		if(normalized){
			// The dot is drawn only once the trace reaches the highlight index.
			if(pointNumber > highlightPointPosition) {
				drawHighlightPoint(gl);
			}
		}
		
		gl.glFlush();
		

        
        // The capture runs after the frame has been flushed, so it reads back the trace just
        // drawn.
        if(callback != null && callback.shouldCapture()){
             Bitmap bmp = savePixels(0, 0, this.getWidth(), this.getHeight(), gl);   
             callback.onCaptured(bmp);
         }
        
        byteVertexBuffer.clear();
	}
	
	
     /**
      * Reads the area as RGBA bytes and swaps bits 16–23 with bits 0–7 of each int, so 0xFF112233
      * becomes 0xFF332211. Rows are also flipped, because glReadPixels starts at the bottom row.
      */
     public static Bitmap savePixels(int x, int y, int w, int h, GL10 gl)  
     {  
         int b[]=new int[w*h];  
         int bt[]=new int[w*h];  
         IntBuffer ib=IntBuffer.wrap(b);  
         ib.position(0);  
         gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);  
 
         for(int i=0, k=0; i<h; i++, k++)  
         {//remember, that OpenGL bitmap is incompatible with Android bitmap  
             //and so, some correction need.         
             for(int j=0; j<w; j++)  
             {  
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
	 * Vertex i gets x = 3.657 − i·deltaX and z = 0. Each mode's deltaX times its total is 7.314,
	 * so the mode's points span exactly 3.657 to −3.657, and in mode 1 the highlight index 500
	 * sits at x ≈ 0. The trace is cleared but no frame is requested.
	 */
	private void initVertexArray(){
		currX = 3.6571429f;
		getDeltaX();
		for(int i=0; i<MAX_POINT; i++){
			vertexArray[i * 3] = currX;
			currX -= deltaX ;
			vertexArray[i * 3 + 2] = 0;
		}
		
		highlightPointVert[0] = vertexArray[highlightPointPosition * 3];
		highlightPointVert[2] = vertexArray[highlightPointPosition * 3+2];
		pointNumber = 0;
		normalized = false;
	}
	

	private void drawHighlightPoint(GL10 gl) {
	
		// The dot takes its Y from the current trace at the highlight index each frame, and it is
		// drawn through a newly allocated buffer.
		highlightPointVert[1] = vertexArray[highlightPointPosition * 3 + 1];
        ByteBuffer bVertex = ByteBuffer.allocateDirect(highlightPointVert.length * 4);  
        bVertex.order(ByteOrder.nativeOrder());  
        FloatBuffer ve   = bVertex.asFloatBuffer();  
        ve.put(highlightPointVert);  
        ve.position(0);  
		
		gl.glColor4f(0, 1.0f, 0.0f, 1.0f);
		gl.glPointSize(9.0f);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_TEXTURE_COORD_ARRAY);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);	
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, ve );
		gl.glDrawArrays(gl.GL_POINTS, 0, 1); //point number	
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);		
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
	
	private Date drawDate = null;
	
	/**
	 * The capture itself happens in DrawScene if shouldCapture returns true for this frame.
	 */
	public void redrawForCapture(){
		requestRender();
	}
	
	/**
	 * Sets the spacing, total and highlight index for the current mode, and any other mode value
	 * leaves them unchanged.
	 */
	private void getDeltaX() {
		if(mEcgMode == ECG_MODE_0){
			deltaX = 0.0036571429f;		
			mTotalPointNumber = ECG_MODE_0_TOTAL_POINT;
			highlightPointPosition = mTotalPointNumber / 2;
		}
		else if(mEcgMode == ECG_MODE_1){
			deltaX = 0.0073142857f;			
			mTotalPointNumber = ECG_MODE_1_TOTAL_POINT;
			highlightPointPosition = mTotalPointNumber / 2;
		}
		else if(mEcgMode == ECG_MODE_2){
			deltaX = 0.00048761905f;	
			mTotalPointNumber = ECG_MODE_2_TOTAL_POINT;
			
			highlightPointPosition = mTotalPointNumber / 2;
		}
		else if(mEcgMode == ECG_MODE_3){
			deltaX = 0.009142857f;
			mTotalPointNumber = ECG_MODE_3_TOTAL_POINT;
			
			highlightPointPosition = mTotalPointNumber / 2;
		}


	}
	
	/**
	 * Values other than the four modes are ignored, and a valid mode rebuilds the X layout and
	 * clears the trace.
	 */
	public void setEcgMode(int mode){
		if((ECG_MODE_0 == mode) || (ECG_MODE_1 == mode) || (ECG_MODE_2 == mode) || (ECG_MODE_3 == mode)){
			mEcgMode = mode;
			
			initVertexArray();
		}
	}
	
	/**
	 * The base of 3.2 / 595 per voltage unit is divided by 1, 2, 5 or 10, and any unrecognized
	 * mode falls into the tenth case. DRAW_SCALE of 1 leaves the result as it is.
	 */
	public void setVoltageMode(int mod){
		if(mod == ECG_VOLTAGE_MODE_0){
			perECGSize = (top_y - bottom_y) / 595;
		}else if(ECG_VOLTAGE_MODE_1 == mod){
			perECGSize = (top_y - bottom_y) / 595;
			perECGSize /= 2;
		}else if(ECG_VOLTAGE_MODE_2 == mod){
			perECGSize = (top_y - bottom_y) / 595;
			perECGSize /= 5;
		}else {
			perECGSize = (top_y - bottom_y) / 595;
			perECGSize /= 10;

		}
			
		perECGSize *= DRAW_SCALE;     
	}

	
}
