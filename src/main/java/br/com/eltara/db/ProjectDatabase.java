/*
 * Stores projects in an SQLite database named "Eltara" at schema version 3 and rebuilds Projeto
 * objects from its rows. getInstance hands out one shared helper, and the read methods lock on it,
 * so reads from different threads run one at a time. getLastProject and getProject build a full
 * project: they decode the stored mask, read the crop rectangle and crop type, and have the
 * project load its points through this helper. getAllProjects builds lighter list entries that
 * have no mask and no points. Projeto and Ponto supply the table definitions, and onUpgrade adds
 * the crop columns to older schemas.
 */
package br.com.eltara.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.Projeto;
import br.com.eltara.prefs.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class ProjectDatabase extends SQLiteOpenHelper {
    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "Eltara";

    /**
     * Created on the first getInstance call and kept for the life of the process; every later call
     * returns this same object.
     */
    private static ProjectDatabase instance;

    private ProjectDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Projeto decodes its image and thumbnail through this context.
        Projeto.setContext(context);
    }

    /**
     * Only the context from the first call is used, for both the helper and Projeto.setContext;
     * contexts passed later are ignored. Locking on the class stops two threads from each building
     * an instance.
     */
    public static ProjectDatabase getInstance(Context context) {
        synchronized (ProjectDatabase.class) {
            if (instance == null) {
                instance = new ProjectDatabase(context);
            }

            return instance;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("INFO", "CRIANDO BASE DE DADOS ....");

        // Creates the projects table and then the points table, each from the CREATE_TABLE string
        // of its bean class.
        db.execSQL(Projeto.CREATE_TABLE);
        db.execSQL(Ponto.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("INFO", "ATUALIZANDO BASE DE DADOS DA VERS\u00c3O " + oldVersion + " PARA A " + newVersion);

        // Any old version below 3 runs this same block. Columns added by ALTER TABLE hold NULL on
        // rows that already exist, so older projects have no stored crop values.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE tb_projeto ADD COLUMN crop_left INTEGER");
            db.execSQL("ALTER TABLE tb_projeto ADD COLUMN crop_top INTEGER");
            db.execSQL("ALTER TABLE tb_projeto ADD COLUMN crop_right INTEGER");
            db.execSQL("ALTER TABLE tb_projeto ADD COLUMN crop_bottom INTEGER");
            db.execSQL("ALTER TABLE tb_projeto ADD COLUMN crop_type INTEGER");
        }
    }

    /**
     * Left empty so that finding a newer schema on disk does not fail; SQLiteOpenHelper's default
     * onDowngrade throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Projeto getLastProject() {
        Projeto result = null;
        // Locks the same monitor as the synchronized methods, so these reads never overlap. Java
        // monitors are reentrant, so the loadPoints(this) call below can call back into this
        // helper without blocking.
        synchronized (this) {
            SQLiteDatabase db = this.getReadableDatabase();

            // The subquery picks the highest id. On an empty table it yields NULL, no row matches,
            // and the method returns null.
            Cursor cursor = db.query("tb_projeto", new String[]{"id",
                            "descricao", "mascara", "uri",
                            "resolucao", "tempo", "crop_left",
                            "crop_top", "crop_right", "crop_bottom",
                            "crop_type"}, "id=(SELECT MAX(id)  FROM tb_projeto)",
                    null, null, null, null, null);

            if (cursor.moveToFirst()) { //boolean há linhas?

                // The do-while(false) body runs exactly once, so only the first matching row is
                // read.
                do {
                    result = new Projeto(Integer.parseInt(cursor.getString(0)), //id
                            cursor.getString(1), //desc
                            null,
                            Uri.parse(cursor.getString(3)), //uri
                            cursor.getInt(4), //resolucao
                            cursor.getInt(5) //tempo
                    );

                    //tamanho
                    result.setResolution(cursor.getInt(4));

                    //tempo
                    result.setDuration(cursor.getInt(5));

                    //mascara
                    if (cursor.getBlob(2) != null) {
                        Bitmap m = AppHelper.decodeBitmap(cursor.getBlob(2));
                        // copy(..., true) gives a mutable ARGB_8888 bitmap in place of the decoded
                        // one.
                        result.setMask(m.copy(Bitmap.Config.ARGB_8888, true));
                    }

                    //recorte
                    result.setCrop(new Rect(
                            cursor.getInt(6), //left
                            cursor.getInt(7), //top
                            cursor.getInt(8), //right
                            cursor.getInt(9))); //bottom
                    result.setCropType(cursor.getInt(10)); //recorte tipo

                    //pontos
                    result.loadPoints(this);
                } while (false);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Uses the same lock as the synchronized(this) blocks. The id is passed as a string selection
     * argument. The method returns null when no row has that id.
     */
    public synchronized Projeto getProject(long projectId) {
        Projeto result = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("tb_projeto",
                new String[]{"id", "descricao", "mascara",
                        "uri", "resolucao", "tempo",
                        "crop_left", "crop_top", "crop_right",
                        "crop_bottom", "crop_type"},
                "id=?",
                new String[]{String.valueOf(projectId)}, null, null, "id", null);

        // Column indexes match getLastProject: 2 is the mask blob, 3 the uri, and 6 to 10 the crop
        // values.
        if (c != null && c.moveToFirst()) { // boolean há linhas?
            result = new Projeto(Integer.parseInt(c.getString(0)), //id
                    c.getString(1), //desc
                    null,
                    Uri.parse(c.getString(3)), //uri
                    c.getInt(4), //resolucao
                    c.getInt(5) //tempo
            );


            //mascara
            if (c.getBlob(2) != null) {
                Bitmap m = AppHelper.decodeBitmap(c.getBlob(2));
                result.setMask(m.copy(Bitmap.Config.ARGB_8888, true));
            }

            //recorte
            result.setCrop(new Rect(
                    c.getInt(6), //left
                    c.getInt(7), //top
                    c.getInt(8), //right
                    c.getInt(9))); //bottom
            result.setCropType(c.getInt(10)); //recorte tipo

            //pontos
            result.loadPoints(this);
        }

        c.close();
        return result;
    }

    // Getting All Projetos
    public List<Projeto> getAllProjects() {
        synchronized (this) {
            SQLiteDatabase db = this.getReadableDatabase();
            List<Projeto> result = new ArrayList<>();

            // The mascara column is not selected, so each indexed column moves down by one
            // compared with the single-project queries: uri is at 2 and the crop values start at
            // 5. List entries get neither a mask nor points; getProject loads both.
            Cursor cursor = db.query("tb_projeto", new String[]{"id",
                            "descricao", "uri",
                            "resolucao", "tempo", "crop_left",
                            "crop_top", "crop_right", "crop_bottom",
                            "crop_type"}, null,
                    null, null, null, "id desc", null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Projeto project = new Projeto(Integer.parseInt(cursor.getString(0)),
                            cursor.getString(1), null, Uri.parse(cursor.getString(2)), cursor.getInt(3), cursor.getInt(4));

                    //recorte
                    project.setCrop(new Rect(
                            cursor.getInt(5), //left
                            cursor.getInt(6), //top
                            cursor.getInt(7), //right
                            cursor.getInt(8))); //bottom
                    project.setCropType(cursor.getInt(9)); //recorte tipo

                    // Adding project to list
                    result.add(project);
                } while (cursor.moveToNext());
            }

            cursor.close();
            // An empty table gives an empty list. Entries come in descending id order, so the
            // project with the highest id comes first.
            return result;
        }
    }

    public long countProjects() {
        synchronized (this) {
            SQLiteDatabase db = this.getReadableDatabase();
            String selectQuery = "SELECT  count(*) FROM tb_projeto";
            // count(*) yields one row with one column, which simpleQueryForLong returns directly;
            // the statement is closed before the count is returned.
            SQLiteStatement statement = db.compileStatement(selectQuery);
            long count = statement.simpleQueryForLong();
            statement.close();
            return count;
        }
    }
}
