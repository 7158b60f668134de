/*
 * Robolectric tests that start CADViewerActivity through AppTestSupport, check its window flags
 * and options menu, then draw one frame into a recording GL10StandIn and read back the calls it
 * received. Each test begins with AppTestSupport.resetStatics().
 */
package com.pro.kanda.cadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import glstub.GL10StandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void reset() {
        AppTestSupport.resetStatics();
    }

    @Test
    public void startsFullScreenWithTheCadViewAndItsMenu() {
        CADViewerActivity activity = AppTestSupport.start();

        CADViewerActivity.CADView view = AppTestSupport.view(activity);
        assertSame(view.mRenderer.view, view);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue(Shadows.shadowOf(activity.getWindow()).getFlag(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN));

        // RoboMenu keeps the items the activity adds, so their titles can be read back in the
        // order they were added.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertTrue(activity.onPrepareOptionsMenu(menu));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        assertEquals(List.of("Import", "Reset", "Pan", "Rotate", "Model Info", "Zoom In", "Zoom Out", "Element Edges", "Exit"), titles);
    }

    @Test
    public void drawsAFrameWithBackgroundAndFpsText() {
        CADViewerActivity activity = AppTestSupport.start();
        AppTestSupport.Surface surface = new AppTestSupport.Surface(AppTestSupport.view(activity), 480, 800);
        // The texture is generated once when the surface is set up, before any frame is drawn.
        assertEquals(1, surface.standIn.find("glGenTextures").size());

        GL10StandIn frame = surface.frame();

        // A single six-index triangle draw is the background quad, made of two triangles.
        assertEquals(1, frame.find("glDrawElements", GL10.GL_TRIANGLES, 6).size());
        String fps = surface.renderer.sFps;
        assertTrue(fps.startsWith("FPS: "));
        // The FPS text is drawn as one four-vertex triangle strip per character, so "FPS: 60"
        // would give seven strips.
        assertEquals(fps.length(), frame.find("glDrawArrays", GL10.GL_TRIANGLE_STRIP, 0, 4).size());

        // a zoom before any model is loaded leaves the view as it is
        CADViewerActivity.CADView view = AppTestSupport.view(activity);
        float[] box = view.mRenderer.viewingBox.clone();
        // Id 6 is the zoom-in item, named ZOOM_IN in ViewTest.
        Shadows.shadowOf(activity).clickMenuItem(6);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 100, 0));
        // A tolerance of 0 demands that the box is unchanged exactly.
        assertArrayEquals(box, view.mRenderer.viewingBox, 0f);
    }
}
