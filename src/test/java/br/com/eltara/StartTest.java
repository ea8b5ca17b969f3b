/*
 * Robolectric tests of the app's entry activity and the screens it opens. They use a
 * ProjectDatabase singleton that is reset before each test, and shared preferences that hold the
 * tutorial and daily-post flags. Helpers launch the start activity, read which activity it started
 * next, read the bitmap an ImageView shows and replay a finger drag given in image coordinates.
 * Results from child screens are fed back with ShadowActivity.receiveResult, so a test follows the
 * start screen's routing step by step. Each test depends on the order of its steps, because saved
 * projects, preferences and the queue of started intents carry over from one step to the next.
 */
package br.com.eltara;

import static br.com.eltara.db.ProjectDatabaseTest.photo;
import static br.com.eltara.db.ProjectDatabaseTest.photoFile;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltara.uiw.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.Projeto;
import br.com.eltara.db.ProjectDatabase;
import br.com.eltara.db.ProjectDatabaseTest;
import br.com.eltara.prefs.PreferencesHelper;
import br.com.eltara.tools.PontoRegistry;
import br.com.eltara.tools.ToolbarController;
import br.com.eltara.views.CropImageView;

/** The start, the daily post, a new memory, the gallery's return, the crop and the save screen's start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;
    private ProjectDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singleton is cleared before getInstance, so each test opens a new instance instead
        // of getting the one a previous test left behind.
        ProjectDatabaseTest.resetDatabase();
        db = ProjectDatabase.getInstance(app);
    }

    /** Past the tutorial and today's post, so a launch opens nothing else. */
    static void seen(Context c) {
        PreferencesHelper.setTutorialSeen(c, true);
        PreferencesHelper.setLastDailyPostDate(c, new Date());
    }

    /**
     * setup runs the whole start-up, so the launch checks and any startActivity call have already
     * happened when this returns.
     */
    static JavaActivity launch() {
        return Robolectric.buildActivity(JavaActivity.class).setup().get();
    }

    /**
     * The cast throws ClassCastException if the view does not hold a BitmapDrawable.
     */
    static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /** A finger down at the first image point, moved through the others, lifted at the last. */
    static void drag(ImageView v, float... xy) {
        // mapPoints overwrites the array it gets, so a clone is mapped and the caller's values
        // stay as they were. The image matrix turns image coordinates into the view coordinates
        // that touch events use.
        float[] p = xy.clone();
        v.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        // Each pair is one point. The first pair is ACTION_DOWN and later pairs are ACTION_MOVE,
        // with event times t, t+2 and so on. For example, drag(v, 205, 175, 185, 165) sends down
        // at (205,175) at t and a move to (185,165) at t+2.
        for (int i = 0; i < p.length; i += 2) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p[i], p[i + 1], 0));
        }
        // The up event comes at the last point, at time t+p.length. Given one point, the drag is a
        // down and an up at the same place, which is a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + p.length, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
    }

    private static String next(Activity a) {
        // getNextStartedActivity removes the intent it returns, so each call takes one intent.
        // Once the queue is empty it returns null.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void start() throws Exception {
        JavaActivity a = launch();
        // With fresh preferences the first launch asks for the tutorial, and the motion button is
        // disabled because no project exists yet.
        assertEquals(TutorialSlideActivity.class.getName(), next(a));
        assertFalse(a.findViewById(R.id.btMovimento).isEnabled());

        // The saved project has an arrow from (20,20) to (40,20), a fixed point at (80,60), a mask
        // with one red pixel at (5,5) and a duration of 6000.
        Projeto p = new Projeto(photoFile(app, 120, 90));
        p.loadResources();
        p.getPoints().add(new Ponto(20, 20, 40, 20));
        p.getPoints().add(new Ponto(80, 60, true));
        Bitmap mask = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        mask.setPixel(5, 5, 0xFFFF0000);
        p.setMask(mask);
        p.setDuration(6000);
        p.save(db);
        seen(app);
        // With the tutorial and today's post marked as done, the launch starts nothing and loads
        // this last saved project into the editor, the point registry and the mask.
        a = launch();
        assertNull(next(a));
        assertEquals(120, shown((ImageView) a.findViewById(R.id.imagemEditor)).getWidth());
        // A lambda cannot change a local int, so a one-element array holds the count.
        int[] count = {0};
        PontoRegistry.getInstance().forEach(pt -> count[0]++);
        assertEquals(2, count[0]);
        assertEquals(0xFFFF0000, ToolbarController.getMaskBitmap().getPixel(5, 5));
        // A stored duration of 6000 shows as progress 4000. resultRoutes pairs progress 3000 with
        // duration 7000, so a longer duration gives a lower progress.
        assertEquals(4000, ((SeekBar) a.findViewById(R.id.seekTempoVelocidade)).getProgress());
        assertTrue(a.findViewById(R.id.btMovimento).isEnabled());

        // A new day: the daily post with a network, none without.
        PreferencesHelper.setLastDailyPostDate(app, new Date(System.currentTimeMillis() - 86400000L));
        // A post date one day (86400000 ms) old makes the post due. With a network the launch
        // opens DailyPostActivity; after the active network is set to null it starts nothing.
        assertEquals(DailyPostActivity.class.getName(), next(launch()));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(next(launch()));
    }

    private DailyPostActivity loadPost() throws Exception {
        DailyPostActivity d = Robolectric.buildActivity(DailyPostActivity.class).setup().get();
        TextView texto = d.findViewById(R.id.dailyPostTexto);
        // Polls at most 500 times, 10 ms apart (about 5 s), and idles the main looper each time so
        // a result from background loading can reach the views. It stops early once the text is
        // filled or the activity finishes on the error path.
        for (int i = 0; i < 500 && !d.isFinishing() && texto.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return d;
    }

    /**
     * The author values go between quotes without escaping, so a caller can later replace a whole
     * quoted value, as the null case does.
     */
    private static String post(String videoAuthor, String imageAuthor) {
        return "{\"url_video\":\"http://127.0.0.1:1/v.mp4\",\"data\":\"16-12-2026\",\"texto\":\"Bom dia\","
                + "\"autor_video\":\"" + videoAuthor + "\",\"autor_imagem\":\"" + imageAuthor + "\"}";
    }

    @Test
    public void dailyPost() throws Exception {
        // A one-element array lets the server's handler lambda read whatever body the test sets
        // later.
        String[] body = {post("@autor_video", "Maria")};
        // Port 0 makes the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/post", ex -> {
            byte[] b = body[0] == null ? new byte[0] : body[0].getBytes("UTF-8");
            // A null body is answered with 404. A length of -1 tells HttpServer to send no body,
            // so an empty array is sent that way.
            ex.sendResponseHeaders(body[0] == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // The activity reads its URL from this property. The finally block clears it so no later
        // test sees it.
        System.setProperty("eltara.dailypost.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/post");
        try {
            DailyPostActivity d = loadPost();
            assertEquals("Bom dia", ((TextView) d.findViewById(R.id.dailyPostTexto)).getText().toString());
            TextView video = d.findViewById(R.id.dailyPostVideoAutor);
            // An author starting with @ becomes a clickable span that opens instagram.com/_u/
            // followed by the name without the @.
            ClickableSpan[] links = ((Spanned) video.getText()).getSpans(0, video.length(), ClickableSpan.class);
            links[0].onClick(video);
            assertEquals(Uri.parse("http://instagram.com/_u/autor_video"), shadowOf(d).getNextStartedActivity().getData());
            TextView image = d.findViewById(R.id.dailyPostImagemAutor);
            assertEquals("Maria", image.getText().toString());
            // An author without @, such as Maria, stays plain text with no spans.
            assertFalse(image.getText() instanceof Spanned);
            assertNotNull(PreferencesHelper.getLastDailyPostDate(app));

            // An empty image author removes the image-author group from the layout, so
            // findViewById returns null.
            body[0] = post("Joao", "");
            d = loadPost();
            assertEquals("Joao", ((TextView) d.findViewById(R.id.dailyPostVideoAutor)).getText().toString());
            assertNull(d.findViewById(R.id.groupImageAutor));

            // Replacing the quoted "Joao" with a bare null makes autor_video a JSON null. The text
            // still loads and the video author shows as empty.
            body[0] = post("Joao", "").replace("\"Joao\"", "null");
            d = loadPost();
            assertEquals("Bom dia", ((TextView) d.findViewById(R.id.dailyPostTexto)).getText().toString());
            assertEquals("", ((TextView) d.findViewById(R.id.dailyPostVideoAutor)).getText().toString());

            // The 404 path finishes the activity and shows the error toast.
            body[0] = null;
            d = loadPost();
            assertTrue(d.isFinishing());
            assertEquals(app.getString(R.string.error_load_dailyPost), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
            System.clearProperty("eltara.dailypost.url");
        }
    }

    @Test
    public void resultRoutes() throws Exception {
        JavaActivity a = launch();
        ShadowActivity s = shadowOf(a);
        // On fresh preferences the launch starts the tutorial, and result 1 from it makes the
        // start screen open the new-memory chooser.
        s.receiveResult(s.getNextStartedActivity(), 1, null);
        Intent newMemory = s.getNextStartedActivity();
        assertEquals(NewMemoryOptionsActivity.class.getName(), newMemory.getComponent().getClassName());
        // Result 2 from the chooser leads to a GET_CONTENT picker for images.
        s.receiveResult(newMemory, 2, null);
        Intent pick = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = photoFile(app, 120, 90);
        // Picking a file creates and opens a project for it. That project is kept as first for the
        // gallery steps.
        s.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Projeto first = db.getLastProject();
        ImageView editor = a.findViewById(R.id.imagemEditor);
        assertEquals(120, shown(editor).getWidth());

        // The camera asks for its permissions; only a later grant of all of them gives result 1.
        NewMemoryOptionsActivity n = Robolectric.buildActivity(NewMemoryOptionsActivity.class).setup().get();
        // The camera button asks for permissions with request code 3.
        n.findViewById(R.id.btOpenCamera).performClick();
        String[] asked = shadowOf(n).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, shadowOf(n).getLastRequestedPermission().requestCode);
        // In a results array 0 means granted and -1 means denied, so here the second permission is
        // refused.
        n.onRequestPermissionsResult(3, asked, new int[]{0, -1, 0});
        assertFalse(n.isFinishing());
        // The permissions are granted on the shadow application before the second callback.
        shadowOf(app).grantPermissions(asked);
        n.onRequestPermissionsResult(3, asked, new int[]{0, 0, 0});
        assertTrue(n.isFinishing());
        assertEquals(1, shadowOf(n).getResultCode());

        // The new-memory menu item opens the chooser again, and result 1 from it becomes an
        // IMAGE_CAPTURE intent with an output Uri.
        s.clickMenuItem(R.id.action_new_memory);
        s.receiveResult(s.getNextStartedActivity(), 1, null);
        Intent camera = s.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 100x80 PNG to the output Uri where the camera would, then returns
        // RESULT_OK with no data. The start screen saves a second project from that file and shows
        // it.
        try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
            photo(100, 80).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        s.receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(2, db.countProjects());
        assertEquals(100, shown(editor).getWidth());

        // The gallery: a cancel changes nothing, a choice opens that project, which save opens.
        s.clickMenuItem(R.id.action_galeria);
        Intent galeria = s.getNextStartedActivity();
        // A cancel keeps the camera project shown, 100 px wide.
        s.receiveResult(galeria, Activity.RESULT_CANCELED, null);
        assertEquals(100, shown(editor).getWidth());
        // RESULT_PROJETO_SELECTED with idProjeto reopens the first project, 120 px wide.
        s.receiveResult(galeria, GaleriaActivity.RESULT_PROJETO_SELECTED, new Intent().putExtra("idProjeto", first.getId()));
        assertEquals(120, shown(editor).getWidth());
        s.clickMenuItem(R.id.action_salvar);
        Intent save = s.getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), save.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(first.getId(), save.getLongExtra(SaveActivity.projetoExtra, -1));

        // The duration and size stored on the save screen come back to the editor and stay.
        SaveActivity saveScreen = Robolectric.buildActivity(SaveActivity.class, save).setup().get();
        // Each pair is a slider id and the progress to set. The resolution slider gets 960 minus
        // minResolution, and the project then stores 960, which is minResolution plus progress.
        for (int[] slider : new int[][]{{R.id.seekTempoSave, 3000}, {R.id.seekResolucaoSave, 960 - SaveActivity.minResolution}}) {
            SeekBar bar = saveScreen.findViewById(slider[0]);
            bar.setProgress(slider[1]);
            // setProgress alone does not call onStopTrackingTouch, so the listener is called by
            // hand.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        s.receiveResult(save, Activity.RESULT_CANCELED, null);
        // After the save screen returns, the stabilise button and a tap at image point (50,50) add
        // one point. The stored project then has that point, duration 7000 from progress 3000 and
        // resolution 960, and the editor's slider shows 3000.
        a.findViewById(R.id.btEstabilizar).performClick();
        drag(editor, 50, 50);
        Projeto stored = db.getProject(first.getId());
        assertEquals(1, stored.getPoints().size());
        assertEquals(7000, stored.getDuration());
        assertEquals(960, stored.getResolution());
        assertEquals(3000, ((SeekBar) a.findViewById(R.id.seekTempoVelocidade)).getProgress());
    }

    @Test
    public void crop() throws Exception {
        Projeto p = new Projeto(photoFile(app, 240, 180));
        p.loadResources();
        p.save(db);
        // Marking the flags keeps the next launch from opening the tutorial or the post, so it
        // loads this 240x180 project.
        seen(app);
        // A touch on the crop view before it has an image is ignored.
        assertFalse(new CropImageView(app).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        JavaActivity a = launch();
        shadowOf(a).clickMenuItem(R.id.action_crop);
        Intent cropIntent = shadowOf(a).getNextStartedActivity();
        // CropActivity is built from the intent the start screen sent, so it gets the same extras.
        CropActivity c = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        CropImageView v = c.findViewById(R.id.imageCropSave);
        assertEquals(240, v.getDrawable().getIntrinsicWidth());
        assertEquals(new RectF(0, 0, 240, 180), v.getCrop());
        // It opens on the whole image in mode 2, the same default crop type ProjectDatabaseTest
        // sees on a new Projeto.
        assertEquals(2, v.getModoAtual());

        BottomNavigationView modes = c.findViewById(R.id.tipo_crop_navigation);
        modes.setSelectedItemId(R.id.save_crop_opt_quadrado);
        // Square mode centres a 180x180 crop: (240 - 180) / 2 = 30 gives (30, 0, 210, 180).
        assertEquals(new RectF(30, 0, 210, 180), v.getCrop());
        modes.setSelectedItemId(R.id.save_crop_opt_livre);
        // The first drag starts near the bottom-right corner and moves it 20 left and 10 up,
        // giving (30, 0, 190, 170). The second starts inside and moves the whole crop by (-10,
        // +10), giving (20, 10, 180, 180).
        drag(v, 205, 175, 185, 165);
        drag(v, 110, 85, 100, 95);
        Rect r = new Rect();
        v.getCrop().round(r);
        assertEquals(new Rect(20, 10, 180, 180), r);

        shadowOf(c).clickMenuItem(R.id.action_crop_confirm);
        // The crop screen's result code and intent go back to the start screen, which stores the
        // rectangle and crop type 0 for free mode.
        shadowOf(a).receiveResult(cropIntent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        Projeto stored = db.getProject(p.getId());
        assertEquals(new Rect(20, 10, 180, 180), stored.getCrop());
        assertEquals(0, stored.getCropType());
    }

    @Test
    public void cropShowsItsModeAndKeepsItOnRecreation() throws Exception {
        Projeto p = new Projeto(photoFile(app, 300, 200));
        p.loadResources();
        p.setCropType(3);
        p.save(db);
        Intent i = new Intent(app, CropActivity.class).putExtra(CropActivity.EXTRA_PROJETO_KEY, p.getId());
        ActivityController<CropActivity> controller = Robolectric.buildActivity(CropActivity.class, i).setup();
        BottomNavigationView modes = controller.get().findViewById(R.id.tipo_crop_navigation);
        // Stored crop type 3 opens with the 16:9 item selected.
        assertEquals(R.id.save_crop_opt_16_9, modes.getSelectedItemId());
        ViewGroup items = (ViewGroup) modes.getChildAt(0);
        // The selected item at index 3 shows its large label in colorCropSelecionado, and the item
        // at index 4 keeps colorIconButtons on its small label.
        assertEquals(app.getColor(R.color.colorCropSelecionado), ((TextView) items.getChildAt(3).findViewById(R.id.largeLabel)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.colorIconButtons), ((TextView) items.getChildAt(4).findViewById(R.id.smallLabel)).getCurrentTextColor());

        modes.setSelectedItemId(R.id.save_crop_opt_4_3);
        // The 4:3 choice survives recreating the activity.
        controller.recreate();
        CropActivity c = controller.get();
        modes = c.findViewById(R.id.tipo_crop_navigation);
        assertEquals(R.id.save_crop_opt_4_3, modes.getSelectedItemId());
        CropImageView v = c.findViewById(R.id.imageCropSave);
        RectF before = new RectF(v.getCrop());
        // Dragging from 2 px inside the bottom-right corner, 40 left and 10 up, changes the crop
        // but keeps its ratio at 4:3 within 0.01.
        drag(v, before.right - 2, before.bottom - 2, before.right - 42, before.bottom - 12);
        assertNotEquals(before, v.getCrop());
        assertEquals(4 / 3f, v.getCrop().width() / v.getCrop().height(), 0.01f);
        shadowOf(c).clickMenuItem(R.id.action_crop_confirm);
        // Confirming reports crop type 4 for 4:3.
        assertEquals(4, shadowOf(c).getResultIntent().getIntExtra(CropActivity.EXTRA_CROP_RESULT_TYPE, -1));
    }
}
