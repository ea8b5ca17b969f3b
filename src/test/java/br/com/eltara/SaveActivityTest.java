/*
 * Drives video export under Robolectric, using fake H.264 encoders registered with the shadow
 * codec list and a converter path set through a system property. open saves a project and starts
 * SaveActivity. export walks the save button, SaveOptionsActivity and, for GIF, its confirm; it
 * then hands the result back and polls until a share chooser or a new toast appears. ffprobe
 * counts the frames written, and shell wrappers take ffmpeg's place to log its commands or keep
 * the converter busy. tearDown clears the codecs and the property, so each test registers its own.
 */
package br.com.eltara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.Projeto;
import br.com.eltara.db.ProjectDatabase;
import br.com.eltara.db.ProjectDatabaseTest;
import br.com.eltara.prefs.PreferencesHelper;
import br.com.eltara.tools.FrameEncoder;
import br.com.eltara.views.PromptHelper;

import device.capability.check.CommandHandler;
import device.capability.check.DeviceCapabilities;

import com.eltara.uiw.R;

@RunWith(RobolectricTestRunner.class)
public class SaveActivityTest {
    private Application app;
    /**
     * A blank 16x16 JPEG made in setUp; jpegEncoder writes it as the output of every frame.
     */
    private byte[] jpeg;
    /**
     * The public Movies folder, where the MP4 and GIF exports land.
     */
    private File movies;
    /**
     * The intermediate MP4 in the app's external files; the converter reads it, and a finished
     * export removes it.
     */
    private File tmp;
    /**
     * The system property that names the converter binary; the tests point it at wrappers or a
     * missing path.
     */
    private static final String FFMPEG = "device.capability.ffmpeg";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ProjectDatabaseTest.resetDatabase();
        // Storage permissions are granted up front because the export writes to public storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bitmap is blank, so only the byte length of the JPEG matters to the tests.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        jpeg = out.toByteArray();
        // One storage root, as on a device (Robolectric puts the public folders elsewhere), and
        // FileProvider's static cache of roots from an earlier test's folders dropped.
        movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        ShadowEnvironment.setExternalStorageDirectory(movies.getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        tmp = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Eltara/Memoria.mp4");
    }

    @After
    public void tearDown() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        System.clearProperty(FFMPEG);
    }

    /** The device's H.264 encoder, level 3.1 (up to 1280x720). */
    private static void encoder(String name, boolean hardware, int color, int inputSize, ShadowMediaCodec.CodecConfig.Codec codec) {
        // The info side announces the codec's name, hardware flag, single colour format and
        // baseline profile. CodecConfig sets the input buffer size, a 2 MiB output buffer (1 << 21
        // = 2097152) and the lambda that turns each input buffer into output.
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, "video/avc");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setIsHardwareAccelerated(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(true)
                        .setColorFormats(new int[]{color}).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).build()).build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(inputSize, 1 << 21, codec));
    }

    /** Each sample one JPEG: ffmpeg reads the muxer's raw output as MJPEG. */
    private void jpegEncoder() {
        // Software codec, so any hardware encoder registered in the same test is tried before it.
        encoder("jpeg.avc", false, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, 1 << 21, (in, out) -> out.put(jpeg));
    }

    /**
     * Saves a w x h project titled "Memoria" with a 2000 ms duration and one point from a third to
     * half of the image. Its resources are loaded first, and SaveActivity is opened on its id.
     */
    private SaveActivity open(int w, int h) throws Exception {
        ProjectDatabase db = ProjectDatabase.getInstance(app);
        Projeto p = new Projeto(ProjectDatabaseTest.photoFile(app, w, h));
        p.loadResources();
        p.setTitle("Memoria");
        p.setDuration(2000);
        p.getPoints().add(new Ponto(w / 3f, h / 3f, w / 2f, h / 2f));
        p.save(db);
        Intent i = new Intent(app, SaveActivity.class).putExtra(SaveActivity.projetoExtra, p.getId());
        return Robolectric.buildActivity(SaveActivity.class, i).setup().get();
    }

    /** Save -> SaveOptionsActivity -> MP4, or GIF after its confirm -> the export; the share chooser or null. */
    private Intent export(SaveActivity save, boolean gif) throws Exception {
        save.findViewById(R.id.btSalvarSemLogo).performClick();
        Intent options = shadowOf(save).getNextStartedActivity();
        SaveOptionsActivity chooser = Robolectric.buildActivity(SaveOptionsActivity.class, options).setup().get();
        chooser.findViewById(gif ? R.id.btSaveGIF : R.id.btSaveMP4).performClick();
        if (gif) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(chooser.isFinishing());
        // SaveOptionsActivity's result code is handed back to SaveActivity, which then starts the
        // export.
        shadowOf(save).receiveResult(options, shadowOf(chooser).getResultCode(), null);
        int toasts = ShadowToast.shownToastCount();
        // The export runs off the main thread, so each pass idles the main looper for its posted
        // callbacks. The loop stops after 3000 x 10 ms, about 30 s, or sooner when an activity is
        // started or a toast appears.
        for (int i = 0; i < 3000 && shadowOf(save).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == toasts; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Null when no activity was started, as when the export ends in a toast.
        return shadowOf(save).getNextStartedActivity();
    }

    private static int frames(File f) throws Exception {
        // ffprobe decodes the first video stream and prints only its frame count; a non-zero exit
        // fails the test.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(0, p.waitFor());
        return Integer.parseInt(out);
    }

    private static void assertShared(Intent chooser, String type, String uri) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        // The share URI goes through the FileProvider authority and its public_movies root, with
        // the path relative to Movies and spaces percent-encoded.
        assertEquals(Uri.parse("content://br.com.eltara.provider/public_movies/" + uri), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void savesMp4RegistersSharesItAndAsksForRatingWhenDue() throws Exception {
        jpegEncoder();
        // Two earlier successes make this save the third, when the rating prompt is due.
        PreferencesHelper.incrementVideoSuccess(app);
        PreferencesHelper.incrementVideoSuccess(app);
        SaveActivity save = open(320, 240);

        Intent chooser = export(save, false);

        File mp4 = new File(movies, "Eltara/Memoria.mp4");
        // 2000 ms at 30 fps gives 60 frames.
        assertEquals(2000 * 30 / 1000, frames(mp4));
        // The intermediate file is gone once the result has been written to Movies.
        assertFalse(tmp.exists());
        assertShared(chooser, "video/mp4", "Eltara/Memoria.mp4");
        assertEquals(app.getString(R.string.save_msg_salvo), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp4.getPath()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.avaliar_titulo), shadowOf(prompt).getTitle());
        // Accepting opens the store page and hides later prompts.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=br.com.eltara", shadowOf(save).getNextStartedActivity().getDataString());
        assertTrue(PreferencesHelper.isReviewHidden(app));
    }

    @Test
    public void loopsRunTheSingleOrConcatCommandAndGifFollowsItsConfirm() throws Exception {
        jpegEncoder();
        File log = new File(app.getFilesDir(), "ffmpeg.log");
        File wrapper = new File(app.getFilesDir(), "ffmpeg.sh");
        // The wrapper appends its arguments to the log, then the contents of any .txt argument
        // (the concat list), and runs the real ffmpeg.
        Files.writeString(wrapper.toPath(), "#!/bin/sh\necho \"$*\" >> " + log + "\nfor a; do case $a in *.txt) cat \"$a\" >> " + log
                + ";; esac; done\nexec ffmpeg \"$@\"\n");
        wrapper.setExecutable(true);
        System.setProperty(FFMPEG, wrapper.getPath());
        SaveActivity save = open(320, 240);
        String out = new File(movies, "Eltara/Memoria.mp4").getPath();
        File list = new File(tmp.getParentFile(), "listaVideos.txt");

        assertNotNull(export(save, false));
        ((SeekBar) save.findViewById(R.id.seekLoop)).setProgress(1);
        assertNotNull(export(save, false));
        assertEquals(2 * 60, frames(new File(out)));
        assertFalse(list.exists());
        Intent chooser = export(save, true);

        assertShared(chooser, "image/gif", "Eltara%20GIFs/Memoria.gif");
        File gif = new File(movies, "Eltara GIFs/Memoria.gif");
        // The GIF runs at 15 fps: 2000 ms x 15 / 1000 = 30 frames.
        assertEquals(2000 * 15 / 1000, frames(gif));
        String file = "file '" + tmp + "'\n";
        // The log holds a plain copy, the concat run with its list naming tmp twice, and the GIF
        // run with -loop 0; lines with only -version are stripped before comparing.
        assertEquals("-r 30 -i " + tmp + " -y -r 30 -c copy " + out + "\n"
                + "-r 30 -f concat -safe 0 -i " + list + " -y -r 30 -c copy " + out + "\n" + file + file
                + "-r 15 -i " + tmp + " -loop 0 -y -r 15 " + gif + "\n", Files.readString(log.toPath()).replace("-version\n", ""));
    }

    @Test
    public void withoutConverterLoopsAndGifAreRefusedAndMp4IsWrittenDirectlyByTheFirstWorkingCodec() throws Exception {
        // A converter path that cannot run, so the converter counts as unavailable.
        System.setProperty(FFMPEG, "/nonexistent/ffmpeg");
        // A hardware codec, tried first, that fails on its first frame.
        boolean[] failed = {false};
        // Hardware and first in order; it sets the flag and throws on the first frame it gets, so
        // the export must move on to the JPEG encoder.
        encoder("failing.avc", true, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, 1 << 21, (in, out) -> {
            failed[0] = true;
            throw new IllegalStateException("codec error");
        });
        jpegEncoder();
        SaveActivity save = open(320, 240);

        assertFalse(save.findViewById(R.id.seekLoop).isEnabled());
        assertEquals("Repetições (opção não suportada)", ((TextView) save.findViewById(R.id.txLoop)).getText().toString());
        save.findViewById(R.id.btSalvarSemLogo).performClick();
        SaveOptionsActivity options = Robolectric.buildActivity(SaveOptionsActivity.class, shadowOf(save).getNextStartedActivity()).setup().get();
        options.findViewById(R.id.btSaveGIF).performClick();
        assertEquals(app.getString(R.string.save_msg_titulo_nao_suporta_gif), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The GIF is refused with a dialog, and the options screen stays open.
        assertFalse(options.isFinishing());

        Intent chooser = export(save, false);

        assertShared(chooser, "video/mp4", "Eltara/Memoria.mp4");
        assertTrue(failed[0]);
        // The next encoder's samples as they came: one JPEG for each of the 60 frames.
        assertEquals(60 * jpeg.length, new File(movies, "Eltara/Memoria.mp4").length());
    }

    @Test
    public void anUnexpectedCodecErrorEndsTheExportWithOneErrorToast() throws Exception {
        // Two hardware codecs, tried first, that break with an error other than an encoding one.
        for (String name : new String[]{"broken1.avc", "broken2.avc"}) {
            // Both hardware codecs throw an error other than the codec's own, so no encoder
            // produces the file.
            encoder(name, true, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, 1 << 21, (in, out) -> {
                throw new UnsupportedOperationException("codec error");
            });
        }
        SaveActivity save = open(320, 240);

        assertNull(export(save, false));
        // Waits up to about 30 s for the progress dialog to close, then idles once more so a late
        // toast would still be counted.
        for (int i = 0; i < 3000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Two failing codecs still give exactly one error toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_videoGenerico), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConversionRefusedWhileAnotherRunsEndsTheExportInTheErrorToast() throws Exception {
        jpegEncoder();
        File release = new File(app.getFilesDir(), "release");
        File wrapper = new File(app.getFilesDir(), "ffmpeg.sh");
        // The wrapper answers -version with success, so the converter counts as present; any other
        // call blocks until the release file exists.
        Files.writeString(wrapper.toPath(), "#!/bin/sh\n[ \"$1\" = -version ] && exit 0\nwhile [ ! -f " + release + " ]; do sleep 0.05; done\n");
        wrapper.setExecutable(true);
        System.setProperty(FFMPEG, wrapper.getPath());
        SaveActivity save = open(320, 240);
        boolean[] busy = {true};
        // A command started directly through DeviceCapabilities keeps the converter busy; onFinish
        // clears the flag once the wrapper returns.
        DeviceCapabilities.getInstance(app).execute(new String[]{"busy"}, new CommandHandler() {
            public void onProgress(String s) {}
            public void onFailure(String s) {}
            public void onSuccess(String s) {}
            public void onStart() {}
            public void onFinish() {
                busy[0] = false;
            }
        });
        try {
            // The MP4 and the GIF route each end with one new error toast and no share intent, and
            // the progress dialog is closed.
            for (boolean gif : new boolean[]{false, true}) {
                int toasts = ShadowToast.shownToastCount();
                assertNull(export(save, gif));
                assertEquals(toasts + 1, ShadowToast.shownToastCount());
                assertEquals(app.getString(R.string.error_videoGenerico), ShadowToast.getTextOfLatestToast());
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            }
        } finally {
            // Creating the release file lets the blocked wrapper exit. The wait of up to 500 x 10
            // ms lets the busy command finish before the next test.
            release.createNewFile();
            for (int i = 0; i < 500 && busy[0]; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void withoutEncoderTheSizeIsInvalidAndTheExportEndsInTheErrorToast() throws Exception {
        SaveActivity save = open(320, 240);

        // With no encoder registered, the resolution warning shows from the start and the export
        // fails.
        assertEquals(View.VISIBLE, save.findViewById(R.id.layoutAlertaResolucao).getVisibility());
        assertNull(export(save, false));
        assertEquals(app.getString(R.string.error_videoGenerico), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slidersReadAndTheSizeFollowsTheEncoder() throws Exception {
        jpegEncoder();
        SaveActivity save = open(1920, 1080);
        TextView size = save.findViewById(R.id.txResolucaoSave);
        TextView ideal = save.findViewById(R.id.txTamanhoIdeal);
        View alert = save.findViewById(R.id.layoutAlertaResolucao);

        // The project's 720 long edge, the short edge rounded to whole macroblocks.
        assertEquals("720x400", size.getText().toString());
        assertEquals(app.getColor(R.color.corTextoCinzaDesativado), ideal.getCurrentTextColor());
        // Tapping the ideal size selects 1280x720, the most level 3.1 allows, turns the label blue
        // and hides the warning.
        ideal.performClick();
        assertEquals("1280x720", size.getText().toString());
        assertEquals(app.getColor(R.color.colorAzulPadrao), ideal.getCurrentTextColor());
        assertEquals(View.INVISIBLE, alert.getVisibility());
        ((SeekBar) save.findViewById(R.id.seekResolucaoSave)).setProgress(FrameEncoder.maxResolution);
        assertEquals("1920x1088", size.getText().toString());
        assertEquals(app.getColor(R.color.colorRedAlert), ideal.getCurrentTextColor());
        assertEquals(View.VISIBLE, alert.getVisibility());

        ((SeekBar) save.findViewById(R.id.seekTempoSave)).setProgress(3000);
        assertEquals("7 segundos", ((TextView) save.findViewById(R.id.txTempoSave)).getText().toString());
        ((SeekBar) save.findViewById(R.id.seekLoop)).setProgress(1);
        assertEquals("2X (14 segundos)", ((TextView) save.findViewById(R.id.txLoopSave)).getText().toString());
    }

    @Test
    public void encoderFeedsTheYuvLayoutTheCodecAsksFor() throws Exception {
        // Both codecs copy their input buffer to the output, so each file holds the raw YUV frame
        // the encoder fed in.
        encoder("i420", false, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, 1024, (in, out) -> out.put(in));
        encoder("nv12", false, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, 1024, (in, out) -> out.put(in));
        Bitmap redGreen = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        redGreen.eraseColor(Color.RED);
        // Starting at x = 2 with a stride of 2, the 2x2 block paints the right half green, leaving
        // red on the left.
        redGreen.setPixels(new int[]{Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN}, 0, 2, 2, 0, 2, 2);
        assertEquals(2, FrameEncoder.getEncoders(false).size());
        for (MediaCodecInfo codec : FrameEncoder.getEncoders(false)) {
            File f = new File(app.getFilesDir(), codec.getName());
            FrameEncoder encoder = new FrameEncoder(f, 4, 2, 30, 1000, codec);
            encoder.encodeFrame(redGreen, 1, 1);
            encoder.finish();
            // Red is Y 82 U 90 V 240, green Y 144 U 54 V 34: I420 has the U plane then the V plane,
            // NV12 U and V interleaved.
            byte[] chroma = codec.getName().equals("i420") ? new byte[]{90, 54, (byte) 240, 34} : new byte[]{90, (byte) 240, 54, 34};
            // A 4x2 frame has 8 luma bytes followed by 4 chroma bytes, one U and one V for each
            // 2x2 block; the last 4 are filled from chroma.
            byte[] expected = {82, 82, (byte) 144, (byte) 144, 82, 82, (byte) 144, (byte) 144, 0, 0, 0, 0};
            System.arraycopy(chroma, 0, expected, 8, 4);
            assertArrayEquals(expected, Files.readAllBytes(f.toPath()));
        }
    }

    @Test
    public void ratingPromptIsDueOnEveryThirdSaveUntilRefused() {
        SaveOptionsActivity activity = Robolectric.setupActivity(SaveOptionsActivity.class);
        // Each round of three shows displays the prompt only on the third. The neutral button lets
        // the cycle repeat, and the negative one refuses.
        for (int button : new int[]{AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
            int shown = ShadowDialog.getShownDialogs().size();
            PromptHelper.show(activity);
            PromptHelper.show(activity);
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
            PromptHelper.show(activity);
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Refusing stores a first review date, and three more shows add no prompt.
        assertNotNull(PreferencesHelper.getFirstReviewDate(activity));
        for (int i = 0; i < 3; i++) {
            PromptHelper.show(activity);
        }
        // Only the two prompts from the loop were ever shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
