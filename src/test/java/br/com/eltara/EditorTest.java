/*
 * Drives the editor under Robolectric on a 240 x 180 photo. Each test may add points or a mask to
 * the project first; launch then saves the project and starts the activity. The test then clicks
 * tool buttons and drags or taps on the image view. It checks the results three ways: by reopening
 * the project from the database, by the points in PontoRegistry, or by the pixels the view shows.
 * Anything added to the project after launch is not part of what the activity opened.
 */
package br.com.eltara;

import static br.com.eltara.StartTest.drag;
import static br.com.eltara.StartTest.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.eltara.uiw.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.Projeto;
import br.com.eltara.db.ProjectDatabase;
import br.com.eltara.db.ProjectDatabaseTest;
import br.com.eltara.tools.PontoRegistry;

/** The editor's tools and the preview, on a 240 x 180 photo. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private ProjectDatabase db;
    private Projeto p;
    private JavaActivity a;
    private ImageView editor;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProjectDatabaseTest.resetDatabase();
        db = ProjectDatabase.getInstance(app);
        StartTest.seen(app);
        p = new Projeto(ProjectDatabaseTest.photoFile(app, 240, 180));
        p.loadResources();
    }

    /**
     * Saves before starting, so the activity opens whatever the test put into p up to this point.
     */
    private void launch() {
        p.save(db);
        a = StartTest.launch();
        editor = a.findViewById(R.id.imagemEditor);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Reads the points back through the database, so the asserts check what was stored and not p
     * in memory.
     */
    private List<Ponto> reopened() {
        return db.getProject(p.getId()).getPoints();
    }

    /**
     * Collects the registry's points in visiting order; List.equals then compares them element by
     * element with the stored list.
     */
    private static List<Ponto> registry() {
        List<Ponto> points = new ArrayList<>();
        PontoRegistry.getInstance().forEach(points::add);
        return points;
    }

    /**
     * Start and end are compared within 0.01, then the fixed flag.
     */
    private static void assertArrow(Ponto pt, float x, float y, float x2, float y2, boolean fixed) {
        assertArrayEquals(new float[]{x, y, x2, y2}, new float[]{pt.getX(), pt.getY(), pt.getEndX(), pt.getEndY()}, 0.01f);
        assertEquals(fixed, pt.isFixed());
    }

    /**
     * Reads the mask from the reopened project; a painted pixel has alpha 255 and an untouched one
     * 0.
     */
    private int maskAlpha(int x, int y) {
        return Color.alpha(db.getProject(p.getId()).getMask().getPixel(x, y));
    }

    @Test
    public void points() {
        launch();
        click(R.id.btMovimento);
        drag(editor, 20, 20, 40, 20, 60, 30);
        click(R.id.btMovSequence);
        // The sequence tool must turn this drag into two chained arrows, 10 to 74 and 74 to 138,
        // each 64 long, the second starting where the first ends.
        drag(editor, 10, 100, 90, 100, 170, 100);
        click(R.id.btEstabilizar);
        // A single tap with the stabilize tool makes a fixed point whose end equals its start.
        drag(editor, 200, 150);

        List<Ponto> points = reopened();
        assertEquals(4, points.size());
        assertArrow(points.get(0), 20, 20, 60, 30, false);
        assertArrow(points.get(1), 10, 100, 74, 100, false);
        assertArrow(points.get(2), 74, 100, 138, 100, false);
        assertArrow(points.get(3), 200, 150, 200, 150, true);
        assertEquals(points, registry());
    }

    @Test
    public void selectAndDelete() {
        // Added before launch so they are saved with the project.
        p.getPoints().add(new Ponto(40, 40, true));
        p.getPoints().add(new Ponto(120, 90, 150, 90));
        p.getPoints().add(new Ponto(200, 150, true));
        launch();
        View delete = a.findViewById(R.id.btDelete);
        click(R.id.btSelect);
        // The tap is 5 and 2 pixels off the first fixed point, close enough to select it.
        drag(editor, 45, 42);
        assertTrue(registry().get(0).isSelected());
        assertEquals(View.VISIBLE, delete.getVisibility());
        click(R.id.btDelete);
        assertEquals(2, reopened().size());

        // A lasso around the moving point.
        drag(editor, 80, 50, 160, 50, 160, 130, 80, 130);
        // After the delete, the moving point is index 0; the lasso from 80,50 to 160,130 holds
        // both its ends, 120,90 and 150,90, but not the fixed point at 200,150.
        assertTrue(registry().get(0).isSelected());
        assertFalse(registry().get(1).isSelected());
        assertEquals(View.VISIBLE, delete.getVisibility());
        click(R.id.btDelete);
        List<Ponto> points = reopened();
        assertEquals(1, points.size());
        assertArrow(points.get(0), 200, 150, 200, 150, true);
        assertEquals(points, registry());
    }

    @Test
    public void maskAndErase() {
        launch();
        click(R.id.btMask);
        drag(editor, 60, 90, 80, 90, 100, 90, 120, 90);
        click(R.id.btApagarMascara);
        float[] at = {60, 90};
        // Touch events are in view pixels, so the photo point is mapped through the image matrix
        // first.
        editor.getImageMatrix().mapPoints(at);
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // The brush circle (radius 20) shows while the finger is down.
        assertEquals(Color.WHITE, shown(editor).getPixel(80, 90));
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, at[0], at[1], 0));
        assertNotEquals(Color.WHITE, shown(editor).getPixel(80, 90));

        // Erasing at 60,90 clears there; 110,90 is 50 away, beyond the radius of 20, so it stays
        // painted, and 110,130 lies 40 below the stroke, so it was never painted.
        assertEquals(0, maskAlpha(60, 90));
        assertEquals(255, maskAlpha(110, 90));
        assertEquals(0, maskAlpha(110, 130));
    }

    /**
     * Sends one event with n pointers, pointer i having id i and position xy[2i], xy[2i+1] in view
     * pixels, with no mapping through the image matrix.
     */
    private void fingers(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void zoom() {
        launch();
        click(R.id.btZoom);
        Matrix expected = new Matrix(editor.getImageMatrix());
        fingers(MotionEvent.ACTION_DOWN, 125, 100);
        // The second finger's pointer index goes into the action bits.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 125, 100, 175, 100);
        // The fingers spread from 50 apart to 100 apart around their midpoint at 150,100, so the
        // expected zoom is 2x about that point.
        fingers(MotionEvent.ACTION_MOVE, 100, 100, 200, 100);
        fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        fingers(MotionEvent.ACTION_UP, 100, 100);
        // A single-finger drag from 100,100 to 130,90 pans by 30 and -10.
        fingers(MotionEvent.ACTION_DOWN, 100, 100);
        fingers(MotionEvent.ACTION_MOVE, 130, 90);
        fingers(MotionEvent.ACTION_UP, 130, 90);
        expected.postScale(2, 2, 150, 100);
        expected.postTranslate(30, -10);
        float[] want = new float[9], got = new float[9];
        expected.getValues(want);
        editor.getImageMatrix().getValues(got);
        assertArrayEquals(want, got, 0.001f);

        // The brush lands where the finger is on the zoomed photo, with half the radius.
        click(R.id.btMask);
        drag(editor, 120, 90);
        // At 2x the brush covers 10 photo pixels: 125 is 5 away and painted, while 105 and 120,105
        // are 15 away and not.
        assertEquals(255, maskAlpha(120, 90));
        assertEquals(255, maskAlpha(125, 90));
        assertEquals(0, maskAlpha(120, 105));
        assertEquals(0, maskAlpha(105, 90));
    }

    @Test
    public void preview() {
        // The blue square moves along the arrow; the red one is under the mask.
        p.getPoints().add(new Ponto(60, 90, 140, 90));
        Bitmap mask = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // A red disc of radius 20 at 90,150 in the mask; the frame must still show red there.
        new Canvas(mask).drawCircle(90, 150, 20, paint);
        p.setMask(mask);
        p.setDuration(2000);
        launch();
        click(R.id.btPreview);
        // Frames come every 33 ms: the one at 990 ms is about half way along the arrow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
        Bitmap frame = shown(editor);
        assertColor(Color.BLUE, frame.getPixel(100, 90));
        assertColor(0xFF808080, frame.getPixel(60, 90));
        assertColor(Color.RED, frame.getPixel(90, 150));

        click(R.id.btPreview);
        // After the second click the square shows at its starting place again.
        assertColor(Color.BLUE, shown(editor).getPixel(60, 94));
    }

    /**
     * Checks each 8-bit channel on its own, within 8; the unsigned shift keeps alpha's top bit
     * from making the value negative.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(expected >>> shift & 0xFF, actual >>> shift & 0xFF, 8);
        }
    }
}
