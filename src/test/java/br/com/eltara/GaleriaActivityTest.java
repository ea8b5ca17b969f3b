package br.com.eltara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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

    private Projeto save(String title, ProjectDatabase db) throws Exception {
        Projeto p = new Projeto(ProjectDatabaseTest.photoFile(context, 64, 32));
        p.setTitle(title);
        p.save(db);
        return p;
    }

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
        Projeto older = save("antigo", db), newer = save("novo", db);

        GaleriaActivity activity = Robolectric.buildActivity(GaleriaActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.galeria);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getChildCount());
        View first = grid.getChildAt(0);
        TextView title = first.findViewById(R.id.galeriaItemText);
        assertEquals("novo", title.getText().toString());
        assertEquals("antigo", ((TextView) grid.getChildAt(1).findViewById(R.id.galeriaItemText)).getText().toString());
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) first.findViewById(R.id.galeriaItemView)).getDrawable();
        assertEquals(0xFF808080, thumb.getBitmap().getPixel(1, 1));

        answer(title, "a:b", AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.titulo_invalido), ShadowToast.getTextOfLatestToast());
        answer(title, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("novo", db.getProject(newer.getId()).getTitle());
        answer(title, "Praia 2", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Praia 2", db.getProject(newer.getId()).getTitle());
        assertEquals("Praia 2", title.getText().toString());

        answer(first.findViewById(R.id.galeriaItemRemoveButton), null, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, db.countProjects());
        answer(first.findViewById(R.id.galeriaItemRemoveButton), null, AlertDialog.BUTTON_POSITIVE);
        assertNull(db.getProject(newer.getId()));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, grid.getChildCount());

        View remaining = grid.getChildAt(0);
        grid.performItemClick(remaining, 0, grid.getAdapter().getItemId(0));
        assertTrue(activity.isFinishing());
        assertEquals(GaleriaActivity.RESULT_PROJETO_SELECTED, shadowOf(activity).getResultCode());
        assertEquals(older.getId(), shadowOf(activity).getResultIntent().getLongExtra("idProjeto", -1));
    }
}
