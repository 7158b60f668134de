package com.pro.kanda.cadviewer;

import android.view.ViewGroup;

import org.robolectric.Robolectric;

import glstub.GL10StandIn;

/**
 * Starts the app as Android does and plays GLSurfaceView's part for its renderer, which under
 * Robolectric never gets a surface.
 */
class AppTestSupport {

    /** The statics that carry over from one test to the next. */
    static void resetStatics() {
        Store.model = null;
        Store.matModelView = new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        FileBrowser.curdir = null;
        CADViewerActivity.handler = null;
        CADReader.bThreadRunning = false;
        Model.nMaxNodeLimit = Model.nMaxElemLimit = 32 * 1024 - 8;
    }

    static CADViewerActivity start() {
        return Robolectric.buildActivity(CADViewerActivity.class).setup().get();
    }

    static CADViewerActivity.CADView view(CADViewerActivity activity) {
        return (CADViewerActivity.CADView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The view's renderer on a surface of the given size, through the GL10 stand-in wrapped as CADView wraps it. */
    static class Surface {
        final GL10StandIn standIn = new GL10StandIn();
        final MatrixTrackingGL gl = new MatrixTrackingGL(standIn.gl);
        final CADRenderer renderer;

        Surface(CADViewerActivity.CADView view, int width, int height) {
            renderer = view.mRenderer;
            renderer.onSurfaceCreated(gl, null);
            renderer.onSurfaceChanged(gl, width, height);
        }

        /** Draws one frame and keeps only its calls. */
        GL10StandIn frame() {
            standIn.calls.clear();
            renderer.onDrawFrame(gl);
            return standIn;
        }
    }
}
