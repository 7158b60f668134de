package com.pro.kanda.cadviewer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

    /** The external storage folder, mounted. */
    static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }

    /** Menu Import, and the FileBrowser that it starts. */
    static FileBrowser openBrowser(CADViewerActivity activity) {
        shadowOf(activity).clickMenuItem(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(FileBrowser.class, intent).setup().get();
    }

    static ListView list(FileBrowser browser) {
        ViewGroup main = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) main.getChildAt(1);
    }

    /** A tap on the row of the given name. */
    static void tap(FileBrowser browser, String name) {
        ListView list = list(browser);
        int position = ((ImageAndTextAdapter) list.getAdapter()).getPosition(name);
        list.performItemClick(null, position, position);
    }

    /** Writes the file into the storage folder, then imports it as a user does: Import, a tap on it, and the reading to its end. */
    static void importFile(CADViewerActivity activity, String name, String text) throws Exception {
        write(new File(storage(), name), text);
        tap(openBrowser(activity), name);
        shadowOf(getMainLooper()).runOneTask();
        activity.thread.join();
        shadowOf(getMainLooper()).idle();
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
