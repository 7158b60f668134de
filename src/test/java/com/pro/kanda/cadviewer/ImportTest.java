/*
 * Robolectric tests that run import as a user would: files are written to the shadowed external
 * storage, picked in FileBrowser, read on the activity's background thread, and checked through
 * Store.model, the renderer, the progress dialog and toasts. Every test first resets the shared
 * statics and starts a fresh activity, because those statics outlive any one activity. The BDF,
 * OBJ, STL and DXF inputs are small enough that their node, element, body, face and edge counts
 * can be worked out by hand, and those counts are the expected values.
 */
package com.pro.kanda.cadviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Four GRID* nodes whose z sits on a continuation line, one PSOLID body, shells 10 and 11 as
     * faces, triangle 3 pointing at a missing node 99, and a bar under property 20 as the one
     * edge; the expected counts are 4 nodes, 3 elements, 1 body, 2 faces and 1 edge.
     */
    static final String BDF = "PSOLID  1\n"
            + "PSHELL  10  1\n"
            + "PSHELL  11  1\n"
            + "GRID*   1   0.0   0.0\n*       0.0\n"
            + "GRID*   2   1.0   0.0\n*       0.0\n"
            + "GRID*   3   0.0   2.0\n*       0.0\n"
            + "GRID*   4   1.0   2.0\n*       3.0\n"
            + "CTRIA3  1  10  1  2  3\n"
            + "CTRIA3  2  11  2  4  3\n"
            + "CTRIA3  3  10  1  2  99\n"
            + "CBAR    4  20  1  4\n";

    CADViewerActivity activity;

    @Before
    public void start() {
        // Reset comes before start so the new activity sees default statics.
        AppTestSupport.resetStatics();
        activity = AppTestSupport.start();
    }

    /**
     * Nodes, elements, bodies, faces and edges as one string, so a failing assertion shows all
     * five counts at once.
     */
    static String counts(Model m) {
        return m.nNodes + " " + m.nElems + " " + m.bodies.size() + " " + m.faces.size() + " " + m.edges.size();
    }

    /**
     * A set, so the order of the rows does not matter.
     */
    static Set<String> rows(FileBrowser browser) {
        ListView list = AppTestSupport.list(browser);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getAdapter().getItem(i));
        return names;
    }

    /**
     * Builds a fresh row (convertView null), checks its label and returns the resource id its icon
     * was made from.
     */
    static int icon(FileBrowser browser, String name) {
        ListView list = AppTestSupport.list(browser);
        int position = ((ImageAndTextAdapter) list.getAdapter()).getPosition(name);
        LinearLayout row = (LinearLayout) list.getAdapter().getView(position, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.file_text)).getText().toString());
        return shadowOf(((ImageView) row.findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void browsesFoldersAndHistory() throws Exception {
        File root = AppTestSupport.storage();
        // Only all-lower or all-upper CAD extensions are listed; mixed-case e.Stl and notes.txt
        // are left out, while folders are always shown.
        for (String name : new String[] {"a.bdf", "b.DXF", "c.obj", "d.STL", "notes.txt", "e.Stl"}) {
            AppTestSupport.write(new File(root, name), "x");
        }
        AppTestSupport.write(new File(root, "parts/gear.stl"), "x");

        FileBrowser browser = AppTestSupport.openBrowser(activity);
        assertEquals(Set.of("a.bdf", "b.DXF", "c.obj", "d.STL", "parts"), rows(browser));
        assertEquals(R.drawable.folder1, icon(browser, "parts"));
        assertEquals(R.drawable.file, icon(browser, "a.bdf"));

        // The button bar is the first child of the list's parent, holding up, forward and back in
        // that order.
        LinearLayout buttons = (LinearLayout) ((LinearLayout) AppTestSupport.list(browser).getParent()).getChildAt(0);
        Button up = (Button) buttons.getChildAt(0), forward = (Button) buttons.getChildAt(1), back = (Button) buttons.getChildAt(2);

        AppTestSupport.tap(browser, "parts");
        assertEquals(Set.of("gear.stl"), rows(browser));
        assertEquals(new File(root, "parts").getAbsolutePath(), browser.getTitle().toString());

        // The first back returns to root; the second, at the start of history, stays there.
        // Likewise the second forward stays at parts.
        back.performClick();
        assertEquals(root.getAbsolutePath(), FileBrowser.curdir);
        back.performClick();
        assertEquals(root.getAbsolutePath(), FileBrowser.curdir);
        forward.performClick();
        assertEquals(Set.of("gear.stl"), rows(browser));
        forward.performClick();
        assertEquals(new File(root, "parts").getAbsolutePath(), FileBrowser.curdir);
        // Up goes to the parent folder regardless of history.
        up.performClick();
        assertEquals(root.getAbsolutePath(), FileBrowser.curdir);
        assertTrue(rows(browser).contains("parts"));
    }

    @Test
    public void importsABdfFileChosenInTheBrowser() throws Exception {
        AppTestSupport.write(new File(AppTestSupport.storage(), "plate.bdf"), BDF);
        FileBrowser browser = AppTestSupport.openBrowser(activity);
        AppTestSupport.tap(browser, "plate.bdf");
        assertTrue(browser.isFinishing());

        // runOneTask runs the queued task that shows the progress dialog and starts the reader
        // thread; join waits for it, and idle runs what it posted.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertSame(CADViewerActivity.progressDlg, ShadowDialog.getLatestDialog());
        assertTrue(CADViewerActivity.progressDlg.isShowing());
        activity.thread.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(CADViewerActivity.progressDlg.isShowing());
        Model model = Store.model;
        assertEquals("4 3 1 2 1", counts(model));
        assertEquals(1, model.getFace(10).elems.size());
        assertEquals(1, model.getFace(11).elems.size());
        assertNull(model.getElem(3));
        assertEquals(FEM.ELEM_BAR2, model.getElem(4).type);
        assertEquals(2, model.getBody(1).faces.size());
        assertEquals(3.0f, model.getNode(4).xyz[2], 0f);

        CADRenderer renderer = AppTestSupport.view(activity).mRenderer;
        assertSame(model, renderer.model);
        // The view centre is the middle of the model's extent: x 0..1, y 0..2, z 0..3 give 0.5,
        // 1.0 and 1.5.
        assertEquals(0.5f, renderer.viewCenter[0], 1e-6f);
        assertEquals(1.0f, renderer.viewCenter[1], 1e-6f);
        assertEquals(1.5f, renderer.viewCenter[2], 1e-6f);
    }

    @Test
    public void progressFollowsEachImportFromZero() throws Exception {
        AppTestSupport.importFile(activity, "plate.bdf", BDF);
        int first = CADViewerActivity.progressDlg.getProgress();
        assertTrue(first > 50 && first < 100);
        AppTestSupport.importFile(activity, "plate.bdf", BDF);
        // Equal progress on the second import shows the value restarts from zero rather than
        // adding up.
        assertEquals(first, CADViewerActivity.progressDlg.getProgress());
    }

    @Test
    public void importsAnObjFile() throws Exception {
        // Body 1 holds a triangle written with v/vt/vn indices, and body 3 a quad over nodes 1, 2,
        // 3 and 5 that becomes two triangles, so 5 nodes and 3 elements; body and face ids come
        // from one sequence: 1, 2, 3, 4.
        AppTestSupport.importFile(activity, "part.obj", "# two groups\n"
                + "o first\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\n"
                + "f 1/1/1 2/2/2 3/3/3\n"
                + "g second\nv 0 0 1\n"
                + "f 1 2 3 5\n");

        Model model = Store.model;
        assertEquals("5 3 2 2 0", counts(model));
        assertEquals("first", model.getBody(1).name);
        assertEquals("second", model.getBody(3).name);
        assertEquals(1, model.getFace(2).elems.size());
        assertEquals(2, model.getFace(4).elems.size());
        FEM.Elem second = model.getElem(3);
        assertEquals(3, second.nodes[0].id);
        assertEquals(5, second.nodes[1].id);
        assertEquals(1, second.nodes[2].id);
    }

    @Test
    public void importsAnAsciiStlFile() throws Exception {
        String facet = "  facet normal 0 0 1\n    outer loop\n      vertex 0 0 0\n      vertex 1 0 0\n"
                + "      vertex 1 1 0\n    endloop\n  endfacet\n";
        // Each facet gets its own three nodes, so three facets give 9 nodes and 3 elements; the
        // blank line between facets is skipped.
        AppTestSupport.importFile(activity, "part.stl", "solid part\n" + facet + "\n" + facet + facet + "endsolid part\n");

        assertEquals("9 3 1 1 0", counts(Store.model));
        assertEquals(3, Store.model.getFace(2).elems.size());
        assertFalse(CADViewerActivity.progressDlg.isShowing());
    }

    @Test
    public void aBinaryStlFileIsUnsupported() throws Exception {
        File file = new File(AppTestSupport.storage(), "binary.stl");
        // An 80-byte header, a little-endian triangle count of 1 at byte 80 and one 50-byte
        // record.
        byte[] data = new byte[84 + 50];
        data[80] = 1;
        Files.write(file.toPath(), data);
        AppTestSupport.tap(AppTestSupport.openBrowser(activity), "binary.stl");
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        activity.thread.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Unsupported file !", ShadowToast.getTextOfLatestToast());
        assertFalse(CADViewerActivity.progressDlg.isShowing());
        assertEquals(0, Store.model.nElems);
    }

    /**
     * One line from (0, 0, 0) to (10, 0, 0): 2 nodes and 1 element.
     */
    static final String DXF_LINE = "  0\nLINE\n  8\n0\n100\nAcDbEntity\n100\nAcDbLine\n"
            + " 10\n0.0\n 20\n0.0\n 30\n0.0\n 11\n10.0\n 21\n0.0\n 31\n0.0\n";
    /**
     * An open polyline (code 70 = 0) through (0, 1), (5, 1) and (5, 6): 3 nodes and 2 elements.
     */
    static final String DXF_POLYLINE = "  0\nLWPOLYLINE\n100\nAcDbEntity\n100\nAcDbPolyline\n 90\n3\n 70\n0\n"
            + " 10\n0.0\n 20\n1.0\n 10\n5.0\n 20\n1.0\n 10\n5.0\n 20\n6.0\n";

    /**
     * An arc about the origin with radius r, from the start angle (code 50) to the end angle (code
     * 51), both in degrees.
     */
    static String arc(float r, float start, float end) {
        return "  0\nARC\n100\nAcDbEntity\n100\nAcDbCircle\n 10\n0.0\n 20\n0.0\n 30\n0.0\n 40\n" + r
                + "\n100\nAcDbArc\n 50\n" + start + "\n 51\n" + end + "\n";
    }

    @Test
    public void importsADxfFile() throws Exception {
        String circle = "  0\nCIRCLE\n100\nAcDbEntity\n100\nAcDbCircle\n 10\n0.0\n 20\n0.0\n 30\n0.0\n 40\n3.0\n";
        AppTestSupport.importFile(activity, "drawing.dxf", "  0\nSECTION\n  2\nENTITIES\n"
                + DXF_LINE + DXF_POLYLINE + arc(2, 0, 90) + circle + "  0\nENDSEC\n  0\nEOF\n");

        // line 2 nodes and 1 element, polyline 3 and 2, arc in 5 degree steps 19 and 18, circle 72 and 72
        Model model = Store.model;
        assertEquals((2 + 3 + 19 + 72) + " " + (1 + 2 + 18 + 72) + " 1 1 1", counts(model));
        assertEquals(1 + 2 + 18 + 72, model.getEdge(3).elems.size());
        // The circle of radius 3 gives min y -3, the line's end gives max x 10, and the polyline's
        // last point gives max y 6.
        assertEquals(-3f, model.bbox[1], 1e-5f);
        assertEquals(10f, model.bbox[3], 0f);
        assertEquals(6f, model.bbox[4], 0f);

        // the value of a code that is not read, here a vertex count of 20, is not taken for a code
        StringBuilder zigzag = new StringBuilder("  0\nLWPOLYLINE\n100\nAcDbEntity\n100\nAcDbPolyline\n 90\n20\n 70\n0\n");
        // y alternates between 0 and 1, so max y must be 1; 20 vertices give 19 elements.
        for (int i = 0; i < 20; i++) zigzag.append(" 10\n").append(i).append(".0\n 20\n").append(i % 2).append(".0\n");
        AppTestSupport.importFile(activity, "zigzag.dxf", zigzag + "  0\nEOF\n");
        assertEquals("20 19 1 1 1", counts(Store.model));
        assertEquals(1f, Store.model.bbox[4], 0f);
    }

    @Test
    public void anArcAcrossZeroDegreesTakesTheShortWay() throws Exception {
        AppTestSupport.importFile(activity, "arc.dxf", DXF_POLYLINE + arc(1, 350, 10) + "  0\nEOF\n");

        // the polyline's 3 nodes, then the arc's ends and 2.5 degree steps on either side of 0
        Model model = Store.model;
        assertEquals((3 + 8) + " " + (2 + 7) + " 1 1 1", counts(model));
        // Every arc node has x above cos 10 degrees (about 0.985), so it lies within 10 degrees of
        // the +x axis, on the 20 degree arc rather than the 340 degree one.
        for (int id = 4; id <= 11; id++) {
            assertTrue(model.getNode(id).xyz[0] > (float) Math.cos(Math.toRadians(10)) - 1e-5f);
        }
    }

    @Test
    public void theNodeOrElementLimitEndsTheImportWithAToast() throws Exception {
        // With a limit of 2 the model ends with 3 nodes; the toast reports the default limit of
        // 32760, not the lowered one.
        Model.nMaxNodeLimit = 2;
        AppTestSupport.importFile(activity, "plate.bdf", BDF);
        assertEquals(3, Store.model.nNodes);
        assertEquals("Node or Elem Limitation (Max Limit: 32760) is reached !", ShadowToast.getTextOfLatestToast());
        assertFalse(CADViewerActivity.progressDlg.isShowing());

        ShadowToast.reset();
        Model.nMaxNodeLimit = 100;
        // All four BDF nodes come before its elements, so only the element limit stops this
        // import, after the first triangle.
        Model.nMaxElemLimit = 0;
        AppTestSupport.importFile(activity, "plate.bdf", BDF);
        // the second triangle is refused and the reading stops there
        assertEquals("4 1 1 2 0", counts(Store.model));
        assertEquals("Node or Elem Limitation (Max Limit: 32760) is reached !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modelInfoCountsTheModelOrSaysItIsEmpty() throws Exception {
        // Menu item 9 is Model Info; before any import it reports an empty model.
        shadowOf(activity).clickMenuItem(9);
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Model Info", shadowOf(empty).getTitle().toString());
        assertEquals("Empty Model !", shadowOf(empty).getMessage().toString());

        AppTestSupport.importFile(activity, "plate.bdf", BDF);
        shadowOf(activity).clickMenuItem(9);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The listed totals match the BDF's counts, 4 3 1 2 1.
        assertEquals("Total Nodes : 4\nTotal Elems : 3\nTotal Bodies: 1\nTotal Faces : 2\nTotal Edges : 1\n", info);
    }
}
