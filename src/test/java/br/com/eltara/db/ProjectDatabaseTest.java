/*
 * Robolectric tests of ProjectDatabase and Projeto persistence. They save, read, update and delete
 * a project with its points, mask and crop, open a hand-built version-2 file so the upgrade has to
 * run, and load a content-Uri image with a rotation and a downsampled thumbnail. The singleton is
 * cleared by reflection before and after each test, so each one opens the database afresh.
 * StartTest reuses the static helpers that build the test photo and write it as a PNG.
 */
package br.com.eltara.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.BaseCursor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.Projeto;

@RunWith(RobolectricTestRunner.class)
public class ProjectDatabaseTest {
    private Context context;

    /** A fresh singleton per test; also used by the gallery test. */
    public static void resetDatabase() throws Exception {
        // Reads the private static field instance by reflection and closes any open instance, so
        // the next getInstance opens a new one. Every test that calls this fails if that field is
        // renamed.
        Field f = ProjectDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) ((ProjectDatabase) f.get(null)).close();
        f.set(null, null);
    }

    /** A grey photo with a blue square at (60, 90) and a red one at (90, 150). */
    public static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF808080);
        Canvas c = new Canvas(b);
        // The clip limits drawColor to a 9x9 square. REPLACE drops the first clip instead of
        // intersecting with it; an intersection would be empty and the red square would never be
        // drawn. On small photos such as 120x90, the red square falls outside and only part of the
        // blue one shows.
        c.clipRect(56, 86, 65, 95);
        c.drawColor(0xFF0000FF);
        c.clipRect(86, 146, 95, 155, Region.Op.REPLACE);
        c.drawColor(0xFFFF0000);
        return b;
    }

    /** The photo as a PNG file; also used by the screens' tests. */
    public static Uri photoFile(Context c, int w, int h) throws Exception {
        // The file name includes the size, so calls with the same size overwrite the same file.
        File f = new File(c.getFilesDir(), "foto" + w + "x" + h + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            photo(w, h).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetDatabase();
    }

    @After
    public void tearDown() throws Exception {
        resetDatabase();
    }

    private static void assertSaved(Projeto p, Rect crop) {
        assertEquals("Memoria", p.getTitle());
        assertEquals(6000, p.getDuration());
        assertEquals(900, p.getResolution());
        assertEquals(crop, p.getCrop());
        assertEquals(1, p.getCropType());
        assertEquals(0xFF00FF00, p.getMask().getPixel(5, 6));
        assertEquals(0, p.getMask().getPixel(6, 6));
        assertEquals(3, p.getPoints().size());
        // Points come back in insertion order. The arrow's end is checked separately because
        // equality compares only the start.
        Ponto arrow = p.getPoints().get(0), fixed = p.getPoints().get(1);
        assertEquals(new Ponto(10, 10, true), arrow);
        assertEquals(40f, arrow.getEndX(), 0);
        assertEquals(50f, arrow.getEndY(), 0);
        assertFalse(arrow.isFixed());
        assertTrue(fixed.isFixed());
        assertEquals(new Ponto(100, 90, true), fixed);
    }

    @Test
    public void savesReadsUpdatesAndDeletesProject() throws Exception {
        ProjectDatabase db = ProjectDatabase.getInstance(context);
        Uri uri = photoFile(context, 300, 200);
        // A default project is saved first so the database holds two, which makes the
        // latest-project and list order checks mean something.
        new Projeto(uri).save(db);

        Projeto p = new Projeto(uri);
        p.loadResources();
        // Without settings, a loaded project crops the whole image and has crop type 2.
        assertEquals(new Rect(0, 0, 300, 200), p.getCrop());
        assertEquals(2, p.getCropType());
        Rect crop = new Rect(10, 20, 210, 180);
        p.setCrop(crop);
        p.setCropType(1);
        p.setTitle("Memoria");
        p.setDuration(6000);
        p.setResolution(900);
        Bitmap mask = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        mask.setPixel(5, 6, 0xFF00FF00);
        p.setMask(mask);
        p.getPoints().add(new Ponto(10, 10, 40, 50));
        p.getPoints().add(new Ponto(100, 90, true));
        p.getPoints().add(new Ponto(150, 60, 170, 60));
        p.save(db);

        assertEquals(2, db.countProjects());
        assertSaved(db.getProject(p.getId()), crop);
        assertSaved(db.getLastProject(), crop);
        // Index 0 is p, the second project saved, so the list puts the latest first.
        Projeto listed = db.getAllProjects().get(0);
        assertEquals(p.getId(), listed.getId());
        assertEquals("Memoria", listed.getTitle());
        assertEquals(crop, listed.getCrop());
        listed.loadResources();
        assertEquals(300, listed.getWidth());

        Projeto read = db.getProject(p.getId());
        read.setTitle("Outra");
        // Saving again updates in place: the count stays at 2 and two points remain, so the old
        // point rows are replaced, not appended to.
        read.getPoints().remove(0);
        read.save(db);
        assertEquals(2, db.countProjects());
        Projeto updated = db.getProject(p.getId());
        assertEquals("Outra", updated.getTitle());
        assertEquals(2, updated.getPoints().size());

        updated.delete(db);
        assertEquals(1, db.countProjects());
        assertNull(db.getProject(p.getId()));
        // The first project had no points, so an empty tb_ponto shows that delete removed all of
        // p's points.
        assertEquals(0, db.getReadableDatabase().query("tb_ponto", null, null, null, null, null, null).getCount());
    }

    @Test
    public void upgradesVersion2Database() throws Exception {
        Uri uri = photoFile(context, 120, 80);
        // Builds a version-2 file at the path ProjectDatabase opens, named Eltara, with a
        // tb_projeto table that has no crop columns. Opening it through getInstance has to bring
        // it to the current layout.
        File path = context.getDatabasePath("Eltara");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE tb_projeto (id INTEGER PRIMARY KEY AUTOINCREMENT, descricao TEXT, mascara BLOB, uri TEXT, resolucao INTEGER, tempo INTEGER)");
        old.execSQL(Ponto.CREATE_TABLE);
        old.execSQL("INSERT INTO tb_projeto (descricao, uri, resolucao, tempo) VALUES (?, ?, ?, ?)",
                new Object[]{"antigo", uri.toString(), 720, 5000});
        // id_projeto 1 is the row just inserted, the first in a new AUTOINCREMENT table.
        old.execSQL("INSERT INTO tb_ponto (id_projeto, x, y, x2, y2, fixo) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{1, 5, 6, 5, 6, 1});
        old.setVersion(2);
        old.close();

        ProjectDatabase db = ProjectDatabase.getInstance(context);
        Projeto p = db.getLastProject();
        assertEquals("antigo", p.getTitle());
        assertEquals(5000, p.getDuration());
        assertEquals(1, p.getPoints().size());
        assertTrue(p.getPoints().get(0).isFixed());
        p.loadResources();
        // The old row has no crop, so loading gives the whole 120x80 image. Saving keeps it and
        // adds no second row.
        assertEquals(new Rect(0, 0, 120, 80), p.getCrop());
        p.save(db);
        assertEquals(new Rect(0, 0, 120, 80), db.getProject(p.getId()).getCrop());
        assertEquals(1, db.getAllProjects().size());
    }

    @Test
    public void loadsContentImageUprightAndThumbnailDownsampled() throws Exception {
        final File file = new File(photoFile(context, 1400, 700).getPath());
        Uri uri = Uri.parse("content://com.example.fotos/7");
        Shadows.shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // MediaStore's orientation column says 90 degrees.
        Shadows.shadowOf(context.getContentResolver()).setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnCount() { return 1; }
            public int getColumnIndex(String column) { return 0; }
            public int getInt(int column) { return 90; }
            public void close() {}
        });
        ProjectDatabase.getInstance(context);

        Projeto p = new Projeto(uri);
        p.loadResources();
        // The 1400x700 file, rotated by 90 degrees, reads as 700x1400, and the default crop covers
        // all of it.
        assertEquals(700, p.getWidth());
        assertEquals(1400, p.getHeight());
        assertEquals(new Rect(0, 0, 700, 1400), p.getCrop());
        Bitmap thumbnail = p.getThumbnail();
        // The thumbnail is half the size on each side: 350x700.
        assertEquals(350, thumbnail.getWidth());
        assertEquals(700, thumbnail.getHeight());
    }
}
