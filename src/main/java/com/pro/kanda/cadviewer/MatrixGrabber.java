package com.pro.kanda.cadviewer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads back the model view and projection matrices that a MatrixTrackingGL keeps.
 */
public class MatrixGrabber {
	public float[] mModelView = new float[16];
	public float[] mProjection = new float[16];

	/* gl is the MatrixTrackingGL that CADView installs as its GLWrapper */
	public void getCurrentState(GL10 gl) {
		MatrixTrackingGL tracking = (MatrixTrackingGL) gl;
		tracking.getMatrix(GL10.GL_MODELVIEW, mModelView);
		tracking.getMatrix(GL10.GL_PROJECTION, mProjection);
	}
}
