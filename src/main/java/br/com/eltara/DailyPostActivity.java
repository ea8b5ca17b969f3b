/*
 * Shows a daily post fetched as JSON over HTTP: a looping muted video, an optional text, and the
 * names of the video and image authors. onCreate binds the views, makes the tips text clickable,
 * starts DailyPostLoader and records the current date with PreferencesHelper. The loader downloads
 * and parses the post on a background thread through HttpFetcher and DailyPost, then bindPost
 * fills the views on the main thread. Any exception in download or parsing cancels the task, which
 * shows an error toast and closes the activity. Author handles starting with @ and the tips link
 * open an Instagram profile through AppHelper and log a Firebase Analytics event.
 */
package br.com.eltara;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltara.uiw.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import br.com.eltara.prefs.AppHelper;
import br.com.eltara.prefs.PreferencesHelper;

public class DailyPostActivity extends AppCompatActivity {

    private TextView videoAutorView;
    private TextView imagemAutorView;
    private TextView textoView;
    private TextView dicasView;
    private ViewGroup groupVideoAutor;
    private ViewGroup groupImageAutor;
    private ProgressBar progressBar;
    private VideoView videoView;

    /**
     * Runs download and parse off the main thread; the parsed post is kept in a field so
     * onPostExecute can hand it to bindPost on the main thread.
     */
    private class DailyPostLoader extends AsyncTask<Void, Void, Void> {

        // The system property eltara.dailypost.url points a run or a test at another address.
        private String url = System.getProperty("eltara.dailypost.url", "https://dailypost.example");
        /**
         * Stays null unless parsing succeeds.
         */
        private DailyPost post;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpFetcher fetcher = new HttpFetcher();

            try {
                String postJson = fetcher.download(url);
                if (postJson != null) {
                    // Parsing throws JSONException when data or url_video is absent, and that
                    // exception lands in the catch below.
                    post = new DailyPost(postJson);
                }
            } catch (Exception e) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute once this
                // method returns, so bindPost is not reached after a failed load.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Toast.makeText(DailyPostActivity.this, R.string.error_load_dailyPost, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            bindPost(post);
        }
    }

    /**
     * Field initializers run after super(json) has parsed the text, so each getString reads the
     * parsed object. url_video and data are required and throw JSONException when absent, while
     * the other four fields fall back to null when their key is missing or holds JSON null.
     */
    public class DailyPost extends JSONObject {
        public String videoUrl = getString("url_video");
        public String imageUrl = isNull("url_imagem") ? null : getString("url_imagem");
        public String videoAuthor = isNull("autor_video") ? null : getString("autor_video");
        public String imageAuthor = isNull("autor_imagem") ? null : getString("autor_imagem");
        public String date = getString("data");
        public String text = isNull("texto") ? null : getString("texto");

        public DailyPost(String json) throws JSONException {
            super(json);
        }
    }

    public class HttpFetcher {

        /**
         * Opens a GET connection and returns the whole body as text, and the stream is closed even
         * when reading fails. An HTTP error status makes getInputStream throw an IOException,
         * which the loader's catch turns into a cancel.
         */
        public String download(String url) throws IOException {
            URL p = new URL(url);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) p.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            InputStream inputStream = new BufferedInputStream(httpUrlConnection.getInputStream());
            try {
                return readStream(inputStream);
            } finally {
                inputStream.close();
            }
        }

        private String readStream(InputStream inputStream) throws IOException {
            // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();

            // readLine strips line endings, so a newline is put back after each line; an empty
            // body gives an empty string.
            for (String line = null; (line = reader.readLine()) != null; ) {
                builder.append(line).append("\n");
            }
            return builder.toString();
        }
    }


    /**
     * Turns the first occurrence of textoClicavel inside textoFull into a link that opens that
     * Instagram profile and logs eventName. bindPost passes the same string for both arguments, so
     * the whole author name becomes the link.
     */
    private void setClickableAuthorLink(TextView view, String textoFull, final String textoClicavel, final String eventName) {

        SpannableString ss = new SpannableString(textoFull);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                AppHelper.openInstagramProfile(DailyPostActivity.this, textoClicavel);
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DailyPostActivity.this);
                firebaseAnalytics.logEvent(eventName, null);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour set by the superclass but drops the underline that
                // ClickableSpan draws by default.
                ds.setUnderlineText(false);
            }
        };

        // Example: for textoFull "see @app" and textoClicavel "@app", start is 4 and end is 8, so
        // the span covers exactly the handle; EXCLUSIVE_EXCLUSIVE keeps text inserted at either
        // edge out of the span.
        int start = textoFull.indexOf(textoClicavel);
        int end = start + textoClicavel.length();

        ss.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText(ss);
        // LinkMovementMethod routes taps to the span's onClick, and the transparent highlight
        // hides the selection colour on press.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }

    private void bindPost(final DailyPost post) {

        // Runs on the main thread from onPostExecute; a missing text is shown as an empty string.
        String texto = "";

        if (post.text != null) {
            texto = post.text;
        }

        textoView.setText(texto);


        // Authors written as @handle become profile links; other authors are shown as plain text,
        // and a missing one as empty.
        if (post.videoAuthor != null && post.videoAuthor.startsWith("@")) {
            setClickableAuthorLink(videoAutorView, post.videoAuthor, post.videoAuthor, "DAILYPOST_CLICK_AUTOR_VIDEO");
        } else {
            videoAutorView.setText(post.videoAuthor);
        }
        // The video author row is shown in every case, while the image author row below is removed
        // from its parent when the name is null or blank, so it takes no layout space.
        groupVideoAutor.setVisibility(View.VISIBLE);


        if (post.imageAuthor == null || post.imageAuthor.trim().equals("")){
            ((ViewGroup)groupImageAutor.getParent()).removeView(groupImageAutor);
        } else {
            if (post.imageAuthor.startsWith("@")) {
                setClickableAuthorLink(imagemAutorView, post.imageAuthor, post.imageAuthor, "DAILYPOST_CLICK_AUTOR_IMAGE");
            } else {
                imagemAutorView.setText(post.imageAuthor);
            }

            groupImageAutor.setVisibility(View.VISIBLE);
        }

        // Playback starts only in the prepared callback, after the view has been resized to the
        // video's shape.
        videoView.setVideoPath(post.videoUrl);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping at zero volume makes the clip repeat silently, and the spinner is hidden
                // once the video is ready.
                mp.setLooping(true);
                mp.setVolume(0, 0);
                progressBar.setVisibility(View.INVISIBLE);
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                float videoProportion = (float) videoWidth / videoHeight;

                RelativeLayout parent = (RelativeLayout) videoView.getParent();
                int screenWidth = parent.getWidth();
                int screenHeight = parent.getHeight();

                ViewGroup.LayoutParams lp = videoView.getLayoutParams();

                // Landscape or square video fills the parent's width, and portrait video fills its
                // height. Example: a 1080x1920 parent with 1920x1080 video gives 1080 wide and
                // (int)(1080 * 0.5625) = 607 high, while 720x1280 video gives 0.5625 * 1920 = 1080
                // wide and 1920 high.
                if (videoWidth >= videoHeight) {
                    lp.width = screenWidth;
                    lp.height = (int) (screenWidth * ((float) videoHeight / videoWidth));
                } else {
                    lp.width = (int) (videoProportion * screenHeight);
                    lp.height = screenHeight;
                }

                videoView.start();
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DailyPostActivity.this);
                firebaseAnalytics.logEvent("DAILYPOST_VIEW", null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getResources().getString(R.string.dailypost_titulo));
        // requestWindowFeature must be called before setContentView adds content, otherwise the
        // platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_daily_post);

        // Tapping outside the window closes the post.
        this.setFinishOnTouchOutside(true);

        progressBar = (ProgressBar) findViewById(R.id.progressDailyPost);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        videoView = (VideoView) findViewById(R.id.dailyPostVideoView);
        // Draws the video surface above the window rather than behind it, with a transparent
        // background until frames arrive.
        videoView.setZOrderOnTop(true);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        textoView = (TextView) findViewById(R.id.dailyPostTexto);
        videoAutorView = (TextView) findViewById(R.id.dailyPostVideoAutor);
        imagemAutorView = (TextView) findViewById(R.id.dailyPostImagemAutor);

        groupImageAutor = (ViewGroup) findViewById(R.id.groupImageAutor);
        // Both author rows start invisible and are revealed by bindPost once the post has loaded.
        groupImageAutor.setVisibility(View.INVISIBLE);
        groupVideoAutor = (ViewGroup) findViewById(R.id.groupVideoAutor);
        groupVideoAutor.setVisibility(View.INVISIBLE);

        dicasView = (TextView) findViewById(R.id.dailyPostDicas);
        // Only the @example_app part of the layout's tips text becomes a link, so the text has to
        // contain that handle for the span to land on it.
        setClickableAuthorLink(dicasView, dicasView.getText().toString(), "@example_app", "DAILYPOST_CLICK_DICA_ZOE");

        // The task starts before the buttons are wired, but its result is bound only in
        // onPostExecute on the main thread, which cannot run until onCreate has returned.
        new DailyPostLoader().execute();

      Button verMais = (Button) findViewById(R.id.verMaisDailyPost);
      verMais.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              AppHelper.openOwnInstagram(DailyPostActivity.this);
              FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DailyPostActivity.this);
              firebaseAnalytics.logEvent("DAILYPOST_CLICK_VER_MAIS", null);
          }
      });

        Button fechar = (Button) findViewById(R.id.fecharDailyPost);
        fechar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

      // The date is stored on every creation, before the load has finished and whether or not it
      // succeeds.
      PreferencesHelper.setLastDailyPostDate(this, new Date());
    }

}
