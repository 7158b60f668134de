/*
 * Robolectric tests that import plate.bdf (ImportTest.BDF) into a 480 by 800 surface and then
 * drive menu items, drags, pinches and key presses. Each test checks renderer.viewingBox,
 * Store.matModelView or the GL calls that GL10StandIn recorded for a frame. Helpers build the
 * touch input (drag, fingers), summarise the recorded calls (draws), give expected matrices
 * (rotation) and answer dialogs (answer). A drag only takes effect in the renderer once drag draws
 * the frame that follows it.
 */
package com.pro.kanda.cadviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import glstub.GL10StandIn;

@RunWith(RobolectricTestRunner.class)
public class ViewTest {

    // menu item ids of CADViewerActivity
    static final int EXIT = 2, PAN = 3, ROTATE = 4, ZOOM_IN = 6, ZOOM_OUT = 7, RESET = 8, ELEM_EDGES = 11;

    CADViewerActivity activity;
    CADViewerActivity.CADView view;
    CADRenderer renderer;
    AppTestSupport.Surface surface;

    @Before
    public void start() throws Exception {
        AppTestSupport.resetStatics();
        activity = AppTestSupport.start();
        view = AppTestSupport.view(activity);
        renderer = view.mRenderer;
        // A portrait 480 by 800 surface gives the aspect 0.6 that the glOrthof check relies on.
        surface = new AppTestSupport.Surface(view, 480, 800);
        AppTestSupport.importFile(activity, "plate.bdf", ImportTest.BDF);
        // The first frame after the import frames the model, so every test starts from the fitted
        // viewing box.
        surface.frame();
    }

    /** Draw calls of the given mode, each as its index count and the colour set before it. */
    static List<String> draws(GL10StandIn frame, int mode) {
        List<String> found = new ArrayList<>();
        // Until the first glColor4f the colour is null, which is why the background draw reads "6
        // null".
        Object[] color = null;
        for (GL10StandIn.Call c : frame.calls) {
            if (c.name.equals("glColor4f")) color = c.args;
            // Argument 1 of glDrawElements is the index count.
            if (c.name.equals("glDrawElements") && c.args[0].equals(mode)) found.add(c.args[1] + " " + Arrays.toString(color));
        }
        return found;
    }

    /**
     * The expected model-view after a horizontal drag is a pure rotation about the y axis.
     */
    static float[] rotation(float angle) {
        float[] m = new float[16];
        Matrix.setRotateM(m, 0, angle, 0, 1, 0);
        return m;
    }

    /**
     * One pointer goes down at (100, 100) and moves once by (dx, dy). A frame is then drawn so
     * that the renderer applies the move.
     */
    void drag(float dx, float dy) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        surface.frame();
    }

    float width() {
        // Entries 0 and 1 of the viewing box are its left and right x bounds.
        return renderer.viewingBox[1] - renderer.viewingBox[0];
    }

    @Test
    public void drawsTheModelFramedToItsBoundingBox() {
        GL10StandIn frame = surface.frame();

        float[] c = Store.model.getBody(1).color;
        // The colour is boxed as Floats so that Arrays.toString matches the recorded glColor4f
        // arguments.
        String body = Arrays.toString(new Object[] {c[0], c[1], c[2], c[3]});
        assertEquals(List.of("6 null", "3 " + body, "3 " + body), draws(frame, GL10.GL_TRIANGLES).subList(0, 3));
        // The two black six-index line draws are the element edges; the ELEM_EDGES test shows they
        // are the ones removed.
        assertEquals(List.of("6 [0.0, 0.0, 0.0, 1.0]", "6 [0.0, 0.0, 0.0, 1.0]", "2 [1.0, 1.0, 1.0, 1.0]"), draws(frame, GL10.GL_LINES));

        // The model's extents are 1, 2 and 3, so its diagonal is sqrt(14), about 3.742, and r is
        // about 2.494. The box is ±r in x and y, with 2r and -2r as near and far.
        float r = (float) Math.sqrt(1 + 4 + 9) / 1.5f;
        assertArrayEquals(new float[] {-r, r, -r, r, 2 * r, -2 * r}, renderer.viewingBox, 1e-6f);
        float a = 480f / 800f;
        // The second glOrthof stretches y by 1/0.6, so ±2.494 becomes about ±4.157.
        assertArrayEquals(new Object[] {-r, r, -r / a, r / a, 2 * r, -2 * r}, frame.find("glOrthof").get(1).args);
        // The translation moves the model centre (0.5, 1, 1.5) to the origin.
        assertArrayEquals(new Object[] {-0.5f, -1f, -1.5f}, frame.find("glTranslatef").get(0).args);
        assertEquals(renderer.sFps.length(), frame.find("glDrawArrays", GL10.GL_TRIANGLE_STRIP).size());
    }

    @Test
    public void rotateTurnsTheModelByTheDrag() {
        shadowOf(activity).clickMenuItem(ROTATE);
        drag(40, 0);

        // A 40-pixel horizontal drag turns the model 20 degrees, half a degree per pixel.
        assertArrayEquals(rotation(20), Store.matModelView, 1e-6f);
        GL10StandIn.Call mult = surface.frame().find("glMultMatrixf").get(0);
        assertArrayEquals(rotation(20), (float[]) mult.args[0], 1e-6f);

        // after the device turns, the next drag goes on from there
        renderer.onSurfaceChanged(surface.gl, 800, 480);
        drag(20, 0);
        // The 20-pixel drag adds 10 degrees to the earlier 20, even after the width and height
        // swap.
        assertArrayEquals(rotation(30), Store.matModelView, 1e-6f);
    }

    @Test
    public void panMovesTheViewingBox() {
        float[] before = renderer.viewingBox.clone();
        shadowOf(activity).clickMenuItem(PAN);
        drag(40, -20);

        // dx 20 moves x by 20/200 of the width, dy -10 moves y by -10/200 of the height
        float w = before[1] - before[0];
        // Both x bounds shift by w/10, so the width is unchanged. The box is square, so the y
        // shift of w/20 is taken from w as well.
        assertEquals(before[0] - w / 10, renderer.viewingBox[0], 1e-5f);
        assertEquals(before[1] - w / 10, renderer.viewingBox[1], 1e-5f);
        assertEquals(before[2] - w / 20, renderer.viewingBox[2], 1e-5f);
        assertEquals(before[3] - w / 20, renderer.viewingBox[3], 1e-5f);
        // Panning leaves the model-view at identity.
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, Store.matModelView, 0f);
    }

    @Test
    public void zoomInNarrowsAndZoomOutWidensTheViewingBox() {
        float w = width();
        shadowOf(activity).clickMenuItem(ZOOM_IN);
        drag(10, 0);
        // each side moves in by 5 * (width + height) / 200, a twentieth of the square box's width
        assertEquals(w * 0.9f, width(), 1e-5f);
        // Zooming keeps the box square.
        assertEquals(width(), renderer.viewingBox[3] - renderer.viewingBox[2], 1e-5f);

        shadowOf(activity).clickMenuItem(ZOOM_OUT);
        drag(10, 0);
        // A 10-pixel zoom-out multiplies the width by 1.1, giving 0.99 of the start width.
        assertEquals(w * 0.9f * 1.1f, width(), 1e-5f);
    }

    @Test
    public void zoomStopsAtItsLimits() {
        // sqrt(14) is the model's diagonal, as in the framing test.
        float diagonal = (float) Math.sqrt(14);
        shadowOf(activity).clickMenuItem(ZOOM_OUT);
        // The box starts about 1.33 diagonals wide, so 60 steps of 1.1 reach the limit of 25 with
        // steps to spare.
        for (int i = 0; i < 60; i++) drag(10, 0);
        // zooming out stops once a pixel holds 25 times the share of the diagonal that fits the screen
        float widest = width();
        assertTrue(widest / diagonal > 25 && widest / diagonal < 25 * 1.1f);
        drag(10, 0);
        // Once at the limit, a further drag leaves the width exactly unchanged.
        assertEquals(widest, width(), 0f);

        shadowOf(activity).clickMenuItem(ZOOM_IN);
        // 250 steps of 0.9 is well beyond the roughly 112 steps needed to go from 1.33 down to
        // 0.00001 diagonals.
        for (int i = 0; i < 250; i++) drag(10, 0);
        float narrowest = width();
        assertTrue(narrowest / diagonal < 0.00001f && narrowest / diagonal > 0.00001f * 0.9f);
        drag(10, 0);
        assertEquals(narrowest, width(), 0f);
    }

    /**
     * Builds a two-finger event with pointer ids 0 and 1 at height 400 and the given x positions.
     */
    static MotionEvent fingers(int action, float x0, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 400;
        }
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPinchZooms() {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        // The second finger goes down at pointer index 1, with the fingers 300 pixels apart. The
        // moves then spread them to 400 and then 500 pixels.
        view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 400));
        float w = width();
        view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 50, 450));
        surface.frame();
        float first = width();
        assertNotEquals(w, first, 1e-6f);
        view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 0, 500));
        surface.frame();
        // the fingers moved apart from the last step: the box narrows
        assertTrue(width() < first);
        // A pinch only scales the box and leaves the model-view at identity.
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, Store.matModelView, 0f);
    }

    @Test
    public void resetTurnsBackAndTheNextDragStartsFromThere() {
        shadowOf(activity).clickMenuItem(ROTATE);
        drag(40, 0);
        shadowOf(activity).clickMenuItem(RESET);
        assertArrayEquals(rotation(0), Store.matModelView, 0f);
        surface.frame();

        // After the reset, 20 pixels give 10 degrees, measured from zero rather than from the
        // earlier 20.
        drag(20, 0);
        assertArrayEquals(rotation(10), Store.matModelView, 1e-6f);
    }

    @Test
    public void elementEdgesTurnOffAndOn() {
        shadowOf(activity).clickMenuItem(ELEM_EDGES);
        // With edges off, only the white two-index line draw is left.
        assertEquals(List.of("2 [1.0, 1.0, 1.0, 1.0]"), draws(surface.frame(), GL10.GL_LINES));
        shadowOf(activity).clickMenuItem(ELEM_EDGES);
        assertEquals(3, draws(surface.frame(), GL10.GL_LINES).size());
    }

    AlertDialog answer(String title, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // Idling the main looper lets the work posted by the click run before the test makes its
        // assertions.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void exitAsksBeforeClosing() {
        shadowOf(activity).clickMenuItem(EXIT);
        answer("Do you want to close?", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // The back key brings up the same close dialog as the Exit item.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer("Do you want to close?", AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBackKeyWhileReadingAsksToStopIt() {
        // Setting the flag directly makes the activity treat a read as in progress, so the back
        // key offers to stop the read instead of closing.
        CADReader.bThreadRunning = true;
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer("Do you want to stop the reading?", AlertDialog.BUTTON_POSITIVE);
        assertFalse(CADReader.bThreadRunning);
        assertFalse(activity.isFinishing());
    }
}
