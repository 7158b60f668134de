package com.pro.kanda.cadviewer;

/**
 * State shared by the activity, the view and the renderer: the model on show and the rotation
 * that the renderer multiplies the model view by.
 */
public class Store {
	public static Model model = null;

	/* Column-major 4x4 matrix, identity at start */
	public static float[] matModelView = {
		1f, 0f, 0f, 0f,
		0f, 1f, 0f, 0f,
		0f, 0f, 1f, 0f,
		0f, 0f, 0f, 1f
	};
}
