/*
 * Renders an animated project into an MP4 off the UI thread, then either keeps that file, or
 * passes it to an external ffmpeg-style command converter that makes a GIF or a looped MP4, and
 * registers the final file with the media store. onPreExecute computes frameCount and shows the
 * progress dialog. doInBackground tries the available encoders in turn through encodeFrames, which
 * draws, crops, scales and watermarks each frame and publishes progress. onPostExecute picks the
 * output path, starts the converter, and its success callback ends in publishResult. Size,
 * duration, watermark, loop count and listener are read by these steps, so their setters belong
 * before execute.
 */
package br.com.eltara.tools;

import device.capability.check.CommandHandler;
import device.capability.check.CommandRunningException;
import device.capability.check.DeviceCapabilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.MediaCodecInfo;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Toast;

import br.com.eltara.animation.FrameBuffer;
import br.com.eltara.beans.Ponto;
import br.com.eltara.beans.Projeto;
import br.com.eltara.exceptions.EncodingException;
import br.com.eltara.prefs.AppHelper;

import com.google.firebase.crash.FirebaseCrash;
import com.eltara.uiw.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The first execute argument is the logo Bitmap drawn as the watermark; the result type is unused
 * and always null.
 */
public class VideoExportTask extends AsyncTask<Object, Integer, Object> {

    /**
     * Animation length in milliseconds; with 30 fps (15 for GIF) it sets frameCount, so the
     * default 2000 gives 60 frames (30 for GIF).
     */
    private int duration = 2000;
    /**
     * Held weakly so a running export does not keep a finished activity alive; setActivity swaps
     * it for another.
     */
    private WeakReference<Activity> activityRef;
    private ExportListener listener;
    private Projeto project;
    /**
     * The encoder writes here; it is the final file when no converter runs, otherwise an
     * intermediate that publishResult(true) deletes.
     */
    private File tempFile;
    private File outputFile;
    private boolean watermark = true;
    private ProgressDialog progressDialog;
    /**
     * True from onPreExecute until publishResult, a converter failure, a refusal or onCancelled.
     */
    private boolean running = false;
    private boolean gifMode = false;
    /**
     * Output frame size, taken from the project and overridable by setSize; every encoded frame is
     * scaled to it.
     */
    private int width;
    private int height;
    private String fileName = "";
    /**
     * Above 1, the MP4 path writes a concat list that repeats the clip this many times.
     */
    private int loopCount = 1;
    /**
     * Set in onPreExecute and read by both the render loop and the progress percentage.
     */
    private int frameCount;

    public VideoExportTask(Activity activity, Projeto project, String fileName, boolean gifMode) {
        super();
        activityRef = new WeakReference<>(activity);
        this.project = project;
        this.width = project.getWidth();
        this.height = project.getHeight();
        this.gifMode = gifMode;
        this.fileName = fileName;
        activity.getResources().getString(R.string.project_folder);
        String pastaVideos = activity.getResources().getString(R.string.videos_folder);

        // Without converter support the encoded MP4 is the final file, so it goes straight to the
        // public videos folder; with support it is an intermediate kept in the app's external
        // folder.
        if (!DeviceCapabilities.getInstance(activity).isSupported()) {
            tempFile = new File(AppHelper.getPublicDir(pastaVideos, true).getPath() + "/" + fileName + ".mp4");
        } else {
            tempFile = new File(AppHelper.getExternalDir(activity, pastaVideos, true).getPath() + "/" + fileName + ".mp4");
        }
    }

    /**
     * Encodes every frame with the given codec and returns true only after the encoder finishes;
     * OutOfMemoryError and generic exceptions also cancel the task, while EncodingException just
     * returns false so the next codec can be tried.
     */
    private boolean encodeFrames(Bitmap bitmapLogo, MediaCodecInfo codec) {

        // The same path is reused on each codec attempt, so a partial file from an earlier failed
        // attempt is removed first.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        float fps = gifMode ? 15f : 30f;
        boolean success;

        try {
            Rect cropRect = project.getCrop();

            FrameEncoder encoder = new FrameEncoder(tempFile, width, height, fps, duration, codec);

            float scaleRatio = (float) bitmapLogo.getHeight() / bitmapLogo.getWidth();
            // The logo is 15% of the longer output side but at least 80 px wide: 1080x1920 gives
            // 288 px, while 400x300 gives 60, raised to 80.
            float watermarkWidth = width > height ? width * .15f : height * .15f;
            float minWidth = 80f;
            if (watermarkWidth < minWidth) {
                watermarkWidth = minWidth;
            }
            float watermarkHeight = watermarkWidth * scaleRatio;

            Bitmap logo = Bitmap.createScaledBitmap(bitmapLogo, Math.round(watermarkWidth),
                    Math.round(watermarkHeight), true);

            Paint logoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            logoPaint.setFilterBitmap(true);

            //FUNDO
            Paint gradientStripPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            gradientStripPaint.setFilterBitmap(true);
            gradientStripPaint.setStyle(Paint.Style.FILL);
            gradientStripPaint.setColor(Color.WHITE);
            // The strip behind the logo fades horizontally from opaque white at x=0 to transparent
            // white at half the width, clamped beyond.
            gradientStripPaint.setShader(new LinearGradient(0, logo.getHeight(), width / 2, logo.getHeight(), Color.WHITE,
                    Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP));

            //SIZE ANIM
            float resizeFactor = 1f;
            // Shrinks the working images only when the crop is larger than the output along its
            // longer side: crop 2000x1000 with width 1000 gives 0.5, so a 3000x1500 image becomes
            // 1500x750; a square crop keeps 1.
            if (cropRect.width() > cropRect.height() && width < cropRect.width()) {
                resizeFactor = (float) width / cropRect.width();
            } else if (cropRect.height() > cropRect.width() && height < cropRect.height()) {
                resizeFactor = (float) height / cropRect.height();
            }
            Bitmap background = Bitmap.createScaledBitmap(project.getImage(),
                    (int) (project.getWidth() * resizeFactor),
                    (int) (project.getHeight() * resizeFactor), true);

            Bitmap foreground = null;
            // The mask is optional; when absent, null is passed as the foreground to both mask
            // helpers.
            if (project.getMask() != null) {
                foreground = Bitmap.createScaledBitmap(project.getMask(),
                        (int) (project.getMask().getWidth() * resizeFactor),
                        (int) (project.getMask().getHeight() * resizeFactor), true);
            }
            // The background with the mask inverted is what the animation moves; points are scaled
            // by the same factor so they stay aligned with the shrunken bitmap.
            Bitmap finalBg = AppHelper.applyInverseMask(background, foreground, Bitmap.Config.ARGB_8888);
            FrameBuffer frameBuffer = new FrameBuffer(finalBg);
            for (Ponto ponto : project.getPoints()) {
                frameBuffer.addPoint(ponto.scale(resizeFactor));
            }

            Paint finalPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

            // Layer holding the frame buffer's image with the masked background drawn on top,
            // handed to the renderer with each frame.
            Bitmap finalObjects = Bitmap.createBitmap(frameBuffer.getBitmap(Bitmap.Config.ARGB_8888));
            Canvas finalCanvas = new Canvas(finalObjects);
            Bitmap fundoFinal = AppHelper.applyMask(background, foreground, Bitmap.Config.ARGB_8888);
            finalCanvas.drawBitmap(fundoFinal, 0, 0, finalPaint);

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);

            // Scratch frame at the scaled project size; the plain background is painted once and
            // the renderer draws over it each iteration.
            Bitmap finalframe = Bitmap.createBitmap((int)(project.getWidth() * resizeFactor),(int)(project.getHeight() * resizeFactor), Bitmap.Config.ARGB_8888);

            Canvas finalFrameCanvas = new Canvas(finalframe);
            finalFrameCanvas.drawBitmap(background, 0, 0, finalPaint);

            for (int i = 0; i < frameCount; i++) {
                // Frame time in milliseconds: at 30 fps, frame 15 is at 500 ms.
                float time = (i * 1000f) / fps;

                // A second copy of the animation runs half a cycle ahead; each copy is drawn with
                // the alpha getAlpha gives for its own time.
                FrameRenderer.getInstance().drawFrame(finalFrameCanvas, frameBuffer, duration, fps, time, paint, finalObjects, finalPaint);

                //WATERMARK
                Bitmap imageCopy = finalframe.copy(Bitmap.Config.ARGB_8888, true);

                // Each frame is copied so the crop, scale and watermark never touch finalframe;
                // crop coordinates are in original project space, hence the multiplication by
                // resizeFactor.
                if (cropRect != null) {
                    imageCopy = Bitmap.createBitmap(imageCopy, (int) (cropRect.left * resizeFactor), (int) (cropRect.top * resizeFactor),
                            (int) (cropRect.width() * resizeFactor), (int) (cropRect.height() * resizeFactor));
                }
                // Every frame ends at exactly width x height, whatever the crop size.
                imageCopy = Bitmap.createScaledBitmap(imageCopy, width, height, true);
                Canvas watermarkCanvas = new Canvas(imageCopy);

                if (watermark && logo != null) {
                    // The margin is 10% of the logo width (28.8 px for a 288 px logo); the strip
                    // spans the full width and extends 5 px above and below the logo.
                    watermarkCanvas.drawRect(0, watermarkWidth * 0.1f - 5, width, watermarkWidth * 0.1f + logo.getHeight() + 5, gradientStripPaint);
                    watermarkCanvas.drawBitmap(logo, watermarkWidth * 0.1f, watermarkWidth * 0.1f, logoPaint);
                }

                encoder.encodeFrame(imageCopy, 1, frameCount);
                // Sends the zero-based frame index to onProgressUpdate on the UI thread.
                publishProgress(i, frameCount);
            }
            // The encoder is finished before success is set, so an exception while finishing still
            // counts as a failed attempt.
            encoder.finish();
            frameBuffer.release();
            success = true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
            // Runs on the background thread, so the listener's onError can be called off the main
            // thread.
            if (listener != null) {
                listener.onError(activityRef.get().getString(R.string.error_outOfMemory));
            }
            cancel(true);
            success = false;
        } catch (EncodingException e) {
            success = false;
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrash.report(e);
            if (listener != null) {
                listener.onError(activityRef.get().getString(R.string.error_videoGenerico));
            }
            cancel(true);
            success = false;
        }
        return success;
    }

    /**
     * Values are truncated to int; they must be set before execute, as encodeFrames reads them.
     */
    public void setSize(float width, float height) {
        this.width = (int) width;
        this.height = (int) height;
    }

    public void setLoopCount(int loop){
        this.loopCount = loop;
    }

    private void publishResult(boolean converted) {

        // True means the converter wrote a separate output, so the intermediate MP4 is deleted;
        // false means tempFile is itself the output and stays.
        if (converted) {
            if (!tempFile.delete()) {
            }

        }

        ContentValues content = new ContentValues(3);
        content.put(MediaStore.Video.VideoColumns.TITLE, project.getTitle());
        content.put(MediaStore.Video.Media.MIME_TYPE, gifMode ? "image/gif" : "video/mp4");
        content.put(MediaStore.Video.Media.DATA, outputFile.getAbsolutePath());
        // From Android 10 the media store refuses a raw path (_data); there the scanner registers the file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            activityRef.get().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
        } else {
            MediaScannerConnection.scanFile(activityRef.get(), new String[]{outputFile.getAbsolutePath()}, new String[]{content.getAsString(MediaStore.Video.Media.MIME_TYPE)}, null);
        }

        // The dialog reference is cleared so a later showDialog builds a fresh one.
        dismissDialog();
        progressDialog = null;

        running = false;
        if (listener != null) {
            listener.onFinished(outputFile);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The logo bitmap comes from the first execute argument.
        Bitmap logoBitmap = params.length > 0 ? (Bitmap) params[0] : null;

        // Codecs from getEncoders(true) are tried first, then getEncoders(false). The first one
        // that gets through all frames is used. An error that encodeFrames reports itself cancels
        // the task and ends the tries.
        ArrayList<MediaCodecInfo> allCodecs = FrameEncoder.getEncoders(true);
        allCodecs.addAll(FrameEncoder.getEncoders(false));
        boolean gerado = false;

        for (MediaCodecInfo codec : allCodecs) {

            gerado = encodeFrames(logoBitmap, codec);

            if (gerado || isCancelled()) {
                break;
            }
        }

        // Every codec returned false without cancelling (or none were listed), so a generic error
        // is reported here and cancel stops onPostExecute from running.
        if (!gerado && !isCancelled()) {
            if (listener != null) {
                listener.onError(activityRef.get().getString(R.string.error_videoGenerico));
            }
            cancel(true);
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        running = false;
        dismissDialog();
        if (listener != null) {
        }
    }

    @Override
    protected void onPostExecute(Object object) {
        super.onPostExecute(object);

        // Default for the path without a converter; both converter branches replace it with a
        // public file named after the project title.
        outputFile = tempFile;

        if (gifMode) { // CONVERTE VIDEO PRA GIF
            DeviceCapabilities converter = DeviceCapabilities.getInstance(activityRef.get());

            try {

                String gifSourceString = tempFile.getAbsolutePath();

                String pastaGifs = activityRef.get().getString(R.string.gifs_folder);
                String gifOutString = AppHelper.getPublicDir(pastaGifs, true).getPath() + "/" + project.getTitle() + ".gif";

                outputFile = new File(gifOutString);
                // Reads the MP4 at 15 fps and writes a GIF at 15 fps; -loop 0 makes the GIF repeat
                // forever and -y overwrites an existing file of that name.
                String[] cmd = new String[]{"-r", Integer.toString(15), "-i", gifSourceString, "-loop", "0", "-y",
                        "-r", Integer.toString(15), gifOutString};


                // The command runs asynchronously; the outcome reaches the handler below, not this
                // method.
                converter.execute(cmd, new CommandHandler() {
                    @Override
                    public void onProgress(String s) {

                    }

                    @Override
                    public void onFailure(String s) {
                        FirebaseCrash.report(new Exception("ERRO NO FFMPEG GIF: " + s));
                        Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.error_videoGenerico), Toast.LENGTH_LONG).show();
                        dismissDialog();
                        running = false;

                    }

                    @Override
                    public void onSuccess(String s) {
                        // Deletes the intermediate MP4 and registers the GIF.
                        publishResult(true);
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onFinish() {

                    }
                });

            } catch (CommandRunningException e) {
                refused();
            }
        } else {

            // CONVERTE VIDEO EM LOOP
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(activityRef.get().getResources().getString(R.string.save_msg_gerando_video) + " (" + activityRef.get().getResources().getString(R.string.save_msg_preprarando_gif) + ")");

            DeviceCapabilities converter = DeviceCapabilities.getInstance(activityRef.get());

            if (!converter.isSupported()) {
                // No converter: the encoded file already sits in the public videos folder and is
                // published as is.
                publishResult(false);
            } else {

                try {
                    final String videoSourceString = tempFile.getAbsolutePath();

                    String pastaVideos = activityRef.get().getString(R.string.videos_folder);
                    String videoOutString = AppHelper.getPublicDir(pastaVideos, true).getPath() + "/" + project.getTitle() + ".mp4";
                    outputFile = new File(videoOutString);

                    String listFile = AppHelper.getExternalDir(activityRef.get(), activityRef.get().getString(R.string.videos_folder), true).getPath() + "/listaVideos.txt";

                    FileWriter writer = null;

                    // A list of loopCount identical entries, e.g. 3 lines of the same path for a
                    // clip three times as long; at 1 or below no list is written and writer stays
                    // null.
                    if (loopCount > 1) {
                        //Cria o arquivo de listas
                        try {
                            writer = new FileWriter(listFile);
                            int i = loopCount;

                            while (i > 0) {
                                writer.append("file '" + videoSourceString + "'\n");
                                i--;
                            }

                            writer.flush();
                            writer.close();

                        } catch (IOException e) {
                            Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.error_videoGenerico), Toast.LENGTH_LONG).show();
                            dismissDialog();
                            return;
                        }

                    }

                    // The concat demuxer reads the list (-safe 0 allows absolute paths), and -c
                    // copy remuxes without re-encoding; without a list the single file is copied
                    // to the public path.
                    String[] cmd = writer != null ?
                            new String[]{"-r", Integer.toString(30), "-f", "concat", "-safe", "0", "-i", listFile, "-y",
                                    "-r", Integer.toString(30), "-c", "copy", videoOutString} :
                            new String[]{"-r", Integer.toString(30), "-i", videoSourceString, "-y", "-r",
                                    Integer.toString(30), "-c", "copy", videoOutString};

                    converter.execute(cmd, new CommandHandler() {

                        @Override
                        public void onProgress(String s) {

                        }

                        @Override
                        public void onFailure(String s) {
                            // The list file is removed on both failure and success.
                            new File(listFile).delete();
                            FirebaseCrash.report(new Exception("ERRO NO FFMPEG LOOP : " + loopCount + " LOOPS - " + s));
                            Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.error_videoGenerico), Toast.LENGTH_LONG).show();
                            dismissDialog();
                            running = false;

                        }

                        @Override
                        public void onSuccess(String s) {
                            new File(listFile).delete();
                            publishResult(true);
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinish() {

                        }

                    });

                } catch (CommandRunningException e) {
                    refused();
                }
            }

        }

    }

    /**
     * The converter refused the command because another one is running: the dialog closes and the
     * listener gets the error.
     */
    private void refused() {
        dismissDialog();
        running = false;
        if (listener != null) {
            listener.onError(activityRef.get().getString(R.string.error_videoGenerico));
        }
    }

    public void collectGarbage() {
        System.gc();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Frames = fps × duration / 1000, rounded: 2000 ms at 30 fps gives 60, and 1500 ms at 15
        // fps gives 22.5, rounded to 23.
        frameCount = Math.round(((gifMode ? 15f : 30f) * duration) / 1000f);
        if (listener != null) {
            // The listener learns the frame count before any progress is published.
            listener.onFrameCount(frameCount);
        }
        showDialog();
        running = true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        updateProgress(values);
    }

    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);

        // The first frame switches the title from "preparing" to "generating" and makes the bar
        // determinate.
        if (values[0] == 0) {
            progressDialog.setTitle(activityRef.get().getResources().getString(gifMode ? R.string.save_msg_gerando_gif : R.string.save_msg_gerando_video));
            progressDialog.setIndeterminate(false);
        }

        if (progressDialog != null) {
            // Percent of frames done, counting the current one: index 29 of 60 gives 50.
            progressDialog.setProgress(Math.round((((float) values[0] + 1) / frameCount) * 100f));
        }
        if (listener != null) {
            // The listener receives a one-based count of frames encoded.
            listener.onProgress(values[0] + 1);
        }
    }


    /**
     * The new activity is used for dialogs, strings, toasts and the content resolver from then on.
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setWatermark(boolean b) {
        watermark = b;
    }

    /**
     * Must be set before execute, since onPreExecute derives frameCount from it and encodeFrames
     * passes it to the encoder.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isRunning() {
        return running;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        // Built once and reused, so calling again just shows the same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activityRef.get(), ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setTitle(activityRef.get().getResources().getString(gifMode ? R.string.save_msg_gerando_gif : R.string.save_msg_gerando_video) + " (" + activityRef.get().getResources().getString(R.string.save_msg_preprarando_gif) + ")");
            progressDialog.setCanceledOnTouchOutside(false);

            // Touches outside the dialog pass to windows behind it, and the screen stays on during
            // a long export.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        progressDialog.show();
    }

    public void dismissDialog() {
        // Dismisses only while the activity is alive and the dialog is showing; dismissing a
        // dialog whose window is gone can throw.
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isDestroyed() && !activityRef.get().isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * onFrameCount comes from onPreExecute, onProgress with one-based frame counts, onFinished
     * with the published file, and onError with a localized message from either thread.
     */
    public static interface ExportListener {
        public void onFrameCount(int quantidadeFrames);
        public void onProgress(int i);
        public void onFinished(File outputFile);
        public void onError(String errorMsg);
    }
}
