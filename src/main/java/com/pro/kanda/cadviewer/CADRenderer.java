/*
 * Renders each frame as a gradient background, then the model under an orthographic projection
 * built from viewingBox and the rotation in Store.matModelView, then an FPS label. rotate, pan,
 * zoom and reset change the shared view state under synchronized(this), the same lock onDrawFrame
 * holds, so each change lands between frames. onSurfaceCreated builds glText and onSurfaceChanged
 * stores the size, and both run before frames draw correctly. rotate and calcViewScalingFactor
 * read GL matrices back through MatrixGrabber using the GL10 saved from those callbacks.
 */
package com.pro.kanda.cadviewer;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CADRenderer implements GLSurfaceView.Renderer {
    // windowing
    public float[] viewingBox = new float[6];
    /**
     * Subtracted after the rotation, so the model turns about this point.
     */
    public float[] viewCenter = new float[3];
    public float viewRadius = 0;

    //trackball
    public int mouse_op_mode;
    public Model model;


    CADViewerActivity.CADView view;
    /**
     * Set by the caller before rotate or pan: rotate uses them as degrees about the screen y and x
     * axes, pan as steps of one 200th of the box span.
     */
    public float dx;
    public float dy;

    private float[] matTmp = new float[16];
    private float[] matIdentity = new float[16];
    public MatrixGrabber mg = new MatrixGrabber();
    /**
     * Null until a surface callback runs; rotate and reset skip GL calls while it is null.
     */
    private GL10 mgl;

    float[] lightProperty1 = {0.2f, 0.2f, 0.2f, 1.0f};
    float[] lightProperty2 = {0.2f, 0.2f, 0.2f, 1.0f};
    float[] ambientLight = {0.2f, 0.2f, 0.2f, 1.0f};
    float[] material = {1.0f, 1.0f, 0.0f, 1.0f};


    // Background
    float[] bgVerticies = {0.0f, 0.0f, 0.0f,
            1.0f, 0.0f, 0.0f,
            1.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 0.0f};
    /**
     * One RGBA per corner, darkest at the first, so smooth shading gives a gradient.
     */
    float[] bgColor = {0.04f, 0.2f, 0.4f, 1.0f,
            0.3f, 0.6f, 0.8f, 1.0f,
            0.6f, 0.8f, 1.0f, 1.0f,
            0.3f, 0.6f, 0.8f, 1.0f};

    FloatBuffer fbBgVerticies;
    FloatBuffer fbBgColor;
    /**
     * Two triangles, 0-1-2 and 3-0-2, covering the square.
     */
    ShortBuffer sbBgIndex;

    //FPS
    private long nFrames = 0;
    private long nPreviousTime = 0;
    public float fps = 0.0000001f;

    float fAspectRatio = 0;
    /**
     * Baseline of the FPS text, 30 units below the top of the text projection.
     */
    float fFPSHeight = 0;

    private GLText glText;	// A GLText Instance

    private int mWidth;
    private int mHeight;

    /* Constructor */
    public CADRenderer(CADViewerActivity.CADView v) {
        view = v;
        viewingBox[0] = 0.00011f;
        viewingBox[1] = 0.00012f;
        viewingBox[2] = 0.00013f;
        viewingBox[3] = 0.00014f;
        viewingBox[4] = 0.00015f;
        viewingBox[5] = 0.00016f;
        viewCenter[0] = viewCenter[1] = viewCenter[2] = 0.0f;
        viewRadius = 1.0f;
        mgl = null;
        Matrix.setIdentityM(matIdentity, 0);

        fbBgVerticies = General.FloatBufferFromFloatArray(bgVerticies, bgVerticies.length);
        fbBgColor = General.FloatBufferFromFloatArray(bgColor, bgColor.length);
        // Six shorts of 2 bytes; the position is reset so glDrawElements reads from the first
        // index.
        ByteBuffer ibb= ByteBuffer.allocateDirect(2*6);
        ibb.order(ByteOrder.nativeOrder());
        sbBgIndex = ibb.asShortBuffer();
        sbBgIndex.put((short)0);
        sbBgIndex.put((short)1);
        sbBgIndex.put((short)2);
        sbBgIndex.put((short)3);
        sbBgIndex.put((short)0);
        sbBgIndex.put((short)2);
        ((Buffer) sbBgIndex).position(0);

    }

    /* Set Mouse Mode */
    public void setMouseMode(int mode) {

        mouse_op_mode = mode;
    }

    public void onDrawFrame(GL10 gl) {
        synchronized (this) {

            // With a zero width the ratio is 0, which would make the divisions below blow up, so
            // it is replaced by 0.0001.
            fAspectRatio = (float) mWidth / (float) mHeight;
            if (fAspectRatio == 0) fAspectRatio = 0.0001f;

            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glDisable(GL10.GL_DITHER);
            gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
            gl.glShadeModel(GL10.GL_SMOOTH);

            //Draw Background
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            GLU.gluOrtho2D(gl, 0, 1, 0, 1);
            gl.glDisable(GL10.GL_LIGHTING);
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY); //Enable color array
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fbBgVerticies);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0,  fbBgColor);    //Defining colors to vertices
            gl.glDrawElements(GL10.GL_TRIANGLES, sbBgIndex.capacity(), GL10.GL_UNSIGNED_SHORT, sbBgIndex);
            gl.glDisableClientState(GL10.GL_COLOR_ARRAY); //Disable color array
            gl.glDisableClientState (GL10.GL_VERTEX_ARRAY);
            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LESS);
            gl.glEnable(GL10.GL_LIGHTING);
            gl.glPopMatrix();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glPopMatrix();
            //Draw background end

            //Draw model
            gl.glDisable(GL10.GL_DITHER);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisable(GL10.GL_BLEND);
            gl.glDisable(GL10.GL_ALPHA_TEST);

            // The projection is loaded without a push here, so after the frame it still holds the
            // model projection.
            gl.glPushMatrix();
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();

            if (model != null) {
                // The box is stretched along the longer screen side, e.g. a 1080 by 1920 portrait
                // has ratio 0.5625, and a bottom and top of -1 and 1 become about -1.78 and 1.78.
                if (mWidth < mHeight)
                    gl.glOrthof(viewingBox[0], viewingBox[1], viewingBox[2] / fAspectRatio, viewingBox[3] / fAspectRatio, viewingBox[4], viewingBox[5]);
                else
                    gl.glOrthof(viewingBox[0] * fAspectRatio, viewingBox[1] * fAspectRatio, viewingBox[2], viewingBox[3], viewingBox[4], viewingBox[5]);
            }
            else {
                // Without a model the projection is in screen pixels.
                if(mWidth < mHeight)
                    gl.glOrthof(0, mWidth, 0, mHeight / fAspectRatio, 10.0f, -10.0f);
                else
                    gl.glOrthof(0, mWidth * fAspectRatio, 0, mHeight, 10.0f, -10.0f);
            }

            gl.glViewport(0, 0, mWidth, mHeight);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            if (model != null) {
                // Clears the translation and projective terms so only the 3x3 rotation part is
                // used; panning lives in viewingBox instead.
                Store.matModelView[3] = Store.matModelView[7] = Store.matModelView[11] = Store.matModelView[12] = Store.matModelView[13] = Store.matModelView[14] = 0.0f;
                Store.matModelView[15] = 1.0f;
                gl.glMultMatrixf(Store.matModelView, 0);
                gl.glTranslatef(-viewCenter[0], -viewCenter[1], -viewCenter[2]);

            }

            gl.glEnable(GL10.GL_DEPTH_TEST);
            gl.glDepthFunc(GL10.GL_LEQUAL);

            gl.glEnable(GL10.GL_LIGHTING);
            gl.glEnable(GL10.GL_LIGHT0);

            if (model != null)
                model.draw(gl);

            gl.glDisable(GL10.GL_LIGHT0);
            gl.glDisable(GL10.GL_LIGHTING);

            gl.glPopMatrix();

            //FPS
            long nCurrentTime = System.currentTimeMillis();
            nFrames++;
            // Averages over at least one second, e.g. 90 frames in 1500 ms gives 60.
            if ( (nCurrentTime - nPreviousTime) > 1000 ) {
                fps = (nFrames)/(((float)(nCurrentTime - nPreviousTime))/1000.0f);
                nPreviousTime = System.currentTimeMillis();
                nFrames = 0;
            }

            gl.glPushMatrix();
            gl.glMatrixMode(GL10.GL_PROJECTION);
            // The model's projection is pushed and popped around the text, so that between frames
            // calcViewScalingFactor reads it back.
            gl.glPushMatrix();
            gl.glLoadIdentity();

            // The text projection is stretched like the model's, so the label keeps its place at
            // the top in either orientation.
            if(mWidth < mHeight) {
                gl.glOrthof(0, mWidth, 0, mHeight / fAspectRatio, 10.0f, -10.0f);
                fFPSHeight = (mHeight / fAspectRatio)- 30;
            }
            else {
                gl.glOrthof(0, mWidth * fAspectRatio, 0, mHeight, 10.0f, -10.0f);
                fFPSHeight = mHeight - 30;
            }
            gl.glViewport(0, 0, mWidth, mHeight);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            sFps= String.format("FPS: %.2f", fps);
            glText.setScale(1.5f);
            glText.begin(1.0f, 0.0f, 0.0f, 1.0f );
            glText.draw(sFps, 10, fFPSHeight);
            glText.end();

            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisable(GL10.GL_BLEND);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glPopMatrix();
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glPopMatrix();
        }
    }
    String sFps;

    /**
     * Stores the size that each frame uses; the projection set here is replaced by onDrawFrame.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (this) {
        mgl = gl;
        mWidth = width;
        mHeight = height;

        gl.glViewport(0, 0, width, height);
        float ratio = (float) width / height;

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(-ratio, ratio, -1, 1, 1, 10);

        gl.glViewport(0, 0, width, height);
        // Multiplies into the projection matrix, which the next frame reloads anyway.
        GLU.gluLookAt(gl, 0, 0, -5, 0f, 0f, 10f, 0f, 1.0f, 0.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // The stored rotation, which rotate reads back and turns further.
        gl.glLoadMatrixf(Store.matModelView, 0);

        nPreviousTime = System.currentTimeMillis();
        }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        synchronized (this) {
            mgl = gl;
            // Built before any frame, since onDrawFrame draws through glText; ARIAL.TTF must be
            // among the view's assets.
            glText = new GLText(gl, view.getContext().getAssets());
            glText.load( "ARIAL.TTF", 14, 2, 1 );
            gl.glDisable(GL10.GL_DITHER);
            gl.glClearColor(0, 0, 0, 1);
        }
    }

    // trackball rotate
    public void rotate() {
        // Reads the current GL model view, premultiplies rotations of dx about y and dy about x,
        // and stores the result, so each drag turns the model about screen axes rather than model
        // axes.
        synchronized (this) {
            if (mgl != null) {
                Matrix.setIdentityM (matTmp, 0);
                mg.getCurrentState(mgl);
                matTmp = mg.mModelView;
                mgl.glLoadIdentity();
                mgl.glRotatef(dx, 0, 1, 0);
                mgl.glRotatef(dy, 1, 0, 0);
                mgl.glMultMatrixf(matTmp, 0);
                mg.getCurrentState(mgl);
                Store.matModelView = mg.mModelView;
            }
        }
    }

    //pan
    public void pan() {
        synchronized (this) {
            float dd;

            // Moves both bounds by dx/200 of the span, e.g. a width of 2 and dx of 10 shift left
            // and right by 0.1; x is subtracted and y added.
            dd = (viewingBox[1] - viewingBox[0])/ 200 * dx;
            viewingBox[0] -= dd;
            viewingBox[1] -= dd;
            dd = (viewingBox[3] - viewingBox[2])/ 200 * dy;
            viewingBox[2] += dd;
            viewingBox[3] += dd;
        }
    }

    /**
     * Unprojects two window points 10 pixels apart at (40, 40) and depth 0.1 through the current
     * matrices, giving world units per pixel times 8, e.g. a 0.5 world gap gives 0.4.
     */
    public float calcViewScalingFactor()
    {
        synchronized(this) {

            int iViewport[] = new int[4];
            mg.getCurrentState(mgl);

            float dModelViewMatrix[] = mg.mModelView;
            float dProjectionMatrix[] = mg.mProjection;

            float dDist;

            int iDistPixels = 10;

            iViewport[1] = 0;
            iViewport[0] = 0;
            iViewport[2] = mWidth;
            iViewport[3] = mHeight;

            int nXCenter = 40;
            int nYCenter = 40;

            int nXOffset1 = nXCenter;
            int nXOffset2 = nXCenter + iDistPixels;

            float[] pdWorldCoord1 = new float[4];
            float[] pdWorldCoord2 = new float[4];

            GLU.gluUnProject(nXOffset1, nYCenter, 0.1f, dModelViewMatrix, 0, dProjectionMatrix, 0, iViewport, 0, pdWorldCoord1, 0);
            GLU.gluUnProject(nXOffset2, nYCenter, 0.1f, dModelViewMatrix, 0, dProjectionMatrix, 0, iViewport, 0, pdWorldCoord2, 0);

            // Calculate distance between the two unprojected points

            dDist = (float) Math.sqrt((pdWorldCoord2[0] - pdWorldCoord1[0]) * (pdWorldCoord2[0] - pdWorldCoord1[0]) +
                    (pdWorldCoord2[1] - pdWorldCoord1[1]) * (pdWorldCoord2[1] - pdWorldCoord1[1]) +
                    (pdWorldCoord2[2] - pdWorldCoord1[2]) * (pdWorldCoord2[2] - pdWorldCoord1[2]));

            return dDist / (float) iDistPixels * 8;
        }

    }

    /**
     * World units per pixel divided by the model's diagonal per pixel of the shorter viewport
     * side, e.g. 0.01 per pixel and a diagonal of 10 over 1000 pixels gives 1; larger values mean
     * the model looks smaller.
     */
    public float calcNormalizedViewScalingFactor()
    {

        int iViewport[] = new int[4];
        iViewport[1] = 0;
        iViewport[0] = 0;
        iViewport[2] = mWidth;
        iViewport[3] = mHeight;

        float dScaleFactor = calcViewScalingFactor() / 8.0f;

        float p1[] = new float[3];
        float p2[] = new float[3];
        // bbox is read as two corners, indices 0 to 2 and 3 to 5.
        p1[0] = model.bbox[0];
        p1[1] = model.bbox[1];
        p1[2] = model.bbox[2];
        p2[0] = model.bbox[3];
        p2[1] = model.bbox[4];
        p2[2] = model.bbox[5];

        float fModelWidth = MathLib.Vector.distance(p1, p2);

        float dViewportWidth;
        // Dividing by the shorter side, with each division done only for positive values, avoids
        // division by zero.
        if ((iViewport[2] - iViewport[0]) > (iViewport[3] - iViewport[1]))
            dViewportWidth = iViewport[3] - iViewport[1];
        else
            dViewportWidth = iViewport[2] - iViewport[0];
        if (dViewportWidth > 0)
            fModelWidth /= dViewportWidth;
        if(fModelWidth > 0)
            dScaleFactor /= fModelWidth;

        return dScaleFactor;

    }

    /**
     * A negative step shrinks the box, so the model looks larger; the lock is held again inside
     * zoom.
     */
    public void zoom_in() {

        synchronized (this) {
                zoom(-5f);
        }
    }

    public void zoom_out() {

        synchronized (this) {
                zoom(5f);
        }
    }

    public void zoom(float f) {

        // Before a model is loaded there is nothing to zoom, and the scaling factor needs its box.
        if (model == null) return;
        float dScaleFactor = calcNormalizedViewScalingFactor();
        // The step is f times the sum of one 200th of width and height, e.g. a 2 by 2 box with f =
        // -5 gives -0.1, moving each edge inward by 0.1.
        float dView = (float) (f * ((viewingBox[1] - viewingBox[0]) / 200 + (viewingBox[3] - viewingBox[2]) / 200));

        // Zooming in stops once the factor falls below 0.00001, zooming out once it exceeds 25.
        if (((dView < 0.0) && (dScaleFactor < .00001)) || ((dView > 0.0) && (dScaleFactor > 25)))
            return;

        // A step that would make left reach right or bottom reach top is skipped, e.g. a width of
        // 0.1 with a step of -0.05.
        if ( !((viewingBox[0] - dView) >= (viewingBox[1] + dView)) &&
                !((viewingBox[2] - dView) >= (viewingBox[3] + dView)) ) {

            viewingBox[0] -= dView;
            viewingBox[1] += dView;
            viewingBox[2] -= dView;
            viewingBox[3] += dView;

        }
    }

    // reset
    public void reset() {
        // Resets rotation only; the pan and zoom held in viewingBox are kept. The GL model view,
        // which rotate turns further, is reset with it.
        synchronized (this) {
            Matrix.setIdentityM(Store.matModelView, 0);
            if (mgl != null) mgl.glLoadIdentity();
        }
    }

}
