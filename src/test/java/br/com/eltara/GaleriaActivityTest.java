/*
 * Checks the gallery screen against a real project database under Robolectric. Two saved projects
 * are listed newest first. The newer one is then renamed through a text dialog and removed through
 * a confirm dialog, and a tap on the remaining row finishes the activity with that project's id.
 * The database is reset before and after the test, so counts start at zero. save builds projects
 * whose photo widths differ, so their thumbnails can be told apart by aspect ratio, and answer
 * drives a dialog from click to button and drains the main looper before any assertion runs.
 */
package br.com.eltara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltara.uiw.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.Projeto;
import br.com.eltara.db.ProjectDatabase;
import br.com.eltara.db.ProjectDatabaseTest;

@RunWith(RobolectricTestRunner.class)
public class GaleriaActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ProjectDatabaseTest.resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        ProjectDatabaseTest.resetDatabase();
    }

    /**
     * Builds a project from a generated photo of width x 32 with one point and a 64x32 mask, so
     * the rename check can confirm that points and mask survive; width 64 gives a 2:1 picture and
     * 32 a square one.
     */
    private Projeto save(String title, int width, ProjectDatabase db) throws Exception {
        Projeto p = new Projeto(ProjectDatabaseTest.photoFile(context, width, 32));
        p.setTitle(title);
        p.getPoints().add(new Ponto(10, 10, 20, 10));
        p.setMask(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        p.save(db);
        return p;
    }

    /**
     * Clicks the view that opens a dialog and types the text into the dialog's view when text is
     * non-null. It then presses the given button and idles the main looper, so the database write,
     * toast and row update have happened when it returns.
     */
    private AlertDialog answer(View clicked, String text, int button) {
        clicked.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void listsRenamesRemovesAndOpensProjects() throws Exception {
        ProjectDatabase db = ProjectDatabase.getInstance(context);
        // older is saved first, yet the grid shows newer in row 0, so the list is ordered newest
        // first.
        Projeto older = save("antigo", 64, db), newer = save("novo", 32, db);

        GaleriaActivity activity = Robolectric.buildActivity(GaleriaActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.galeria);
        // Idling runs any work posted during setup before the children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getChildCount());
        View first = grid.getChildAt(0);
        TextView title = first.findViewById(R.id.galeriaItemText);
        assertEquals("novo", title.getText().toString());
        assertEquals("antigo", ((TextView) grid.getChildAt(1).findViewById(R.id.galeriaItemText)).getText().toString());
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) first.findViewById(R.id.galeriaItemView)).getDrawable();
        assertEquals(0xFF808080, thumb.getBitmap().getPixel(1, 1));
        // A recycled row bound to each project again shows that project's picture.
        ImageView picture = first.findViewById(R.id.galeriaItemView);
        // Row 1 is "antigo" (64x32, ratio 2) and row 0 is "novo" (32x32, ratio 1). Binding 1 and
        // then 0 into the same view checks that each bind replaces the picture left by the one
        // before.
        for (int i : new int[]{1, 0}) {
            grid.getAdapter().getView(i, first, grid);
            Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
            assertEquals(i == 1 ? 2 : 1, shown.getWidth() / shown.getHeight());
        }

        // Each of these titles, the empty one included, must be refused with exactly one more
        // toast, and the stored title must stay "novo".
        String[] invalid = {"a:b", "", "a/b", "a'b"};
        for (int i = 0; i < invalid.length; i++) {
            answer(title, invalid[i], AlertDialog.BUTTON_POSITIVE);
            // The refused title is the assertion message, so a failure names the input that
            // slipped through.
            assertEquals(invalid[i], i + 1, ShadowToast.shownToastCount());
        }
        assertEquals(context.getString(R.string.titulo_invalido), ShadowToast.getTextOfLatestToast());
        assertEquals("novo", db.getProject(newer.getId()).getTitle());
        // A valid title with a space and a digit; the checks that follow show that renaming keeps
        // the point and the mask and updates the row text in place.
        answer(title, "Praia 2", AlertDialog.BUTTON_POSITIVE);
        Projeto renamed = db.getProject(newer.getId());
        assertEquals("Praia 2", renamed.getTitle());
        assertEquals(1, renamed.getPoints().size());
        assertNotNull(renamed.getMask());
        assertEquals("Praia 2", title.getText().toString());

        // The negative button cancels, so both projects stay stored.
        answer(first.findViewById(R.id.galeriaItemRemoveButton), null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, db.countProjects());
        // Confirming deletes the row from the database and from the adapter, and the grid drops to
        // one child.
        answer(first.findViewById(R.id.galeriaItemRemoveButton), null, AlertDialog.BUTTON_POSITIVE);
        assertNull(db.getProject(newer.getId()));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, grid.getChildCount());

        // A finger tap on the row's picture.
        View remaining = grid.getChildAt(0);
        // The horizontal centre of the row, 5 px below its top edge, lands on the picture.
        float x = remaining.getLeft() + remaining.getWidth() / 2f, y = remaining.getTop() + 5;
        // Down at 0 ms and up at 10 ms at the same point make a short tap rather than a long
        // press.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock one second lets the grid's delayed click handling run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertEquals(GaleriaActivity.RESULT_PROJETO_SELECTED, shadowOf(activity).getResultCode());
        // The default -1 makes a missing extra fail instead of matching.
        assertEquals(older.getId(), shadowOf(activity).getResultIntent().getLongExtra("idProjeto", -1));
    }
}
