package br.com.eltara.slide;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.eltara.uiw.R;

import br.com.eltara.prefs.AppHelper;

/**
 * Este fragmento contém apenas 1 slide na tela.
 * <p>
 * Pode ser de pequena descrição acompanhada de uma imagem,
 * como pode ser um vídeo tocando em looping continuamente.
 */
public class SlideFragment extends Fragment {

    private Drawable backgroundDrawable;

    /**
     * ID do vídeo em res 'raw'.
     */
    private String videoName;
    private String title;
    private String text;
    /**
     * Qualquer valor informado neste parâmetro é descartado para eventos de página.
     */
    private boolean looping;
    private Drawable iconDrawable;

    private ViewGroup rootView;
    /**
     * This is read only when a video is set. It picks the end layout instead of the intro layout.
     */
    private boolean endScreen = false;

    public SlideFragment() {
    }

    /**
     * Informa o conteúdo a ser exibido em uma página do slide.
     */
    public void setPageContent(Drawable backgroundScreenshot, Drawable iconDrawable, String title, String text) {
        // Page content leaves videoName as it is. If setVideoContent was also called, the fragment
        // still builds the video layout.
        this.backgroundDrawable = backgroundScreenshot;
        this.title = title;
        this.text = text;
        this.iconDrawable = iconDrawable;
    }

    /**
     * Informa o conteúdo a ser exibido em uma página do slide.
     */
    public void setVideoContent(String videoName, String title, String text, boolean looping) {
        // A non-null videoName switches the fragment to a video layout. The name must match a file
        // in res/raw, without its extension.
        this.videoName = videoName;
        this.title = title;
        this.text = text;
        this.looping = looping;
    }

    public void setEndScreen(boolean endScreen) {
        this.endScreen = endScreen;
    }

    /**
     * Verifica se a página deste fragmento possui vídeo.
     */
    public boolean hasVideo() {
        return videoName != null;
    }

    /**
     * Toca o vídeo do slide, se este for o caso.
     */
    public void playVideo() {
        // onCreateView must have run first, because rootView is only assigned there. Each call
        // restarts the video from the beginning.
        if (hasVideo()) {
            VideoView videoView = (VideoView) rootView.findViewById(R.id.videoView);
            if (videoView != null) {
                videoView.seekTo(0);
                videoView.start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //define qual tipo de conteúdo da página
        //que possui um vídeo ou exibe uma imagem
        if (hasVideo()) {
            if (this.endScreen) {
                // Only the end-screen layout has the two social icons, so their click listeners
                // are wired only here.
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_termino, container, false);

                ImageView instagramImageView = (ImageView) rootView.findViewById(R.id.slide_instagram);
                instagramImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppHelper.openOwnInstagram(getContext());
                    }
                });
                ImageView youtubeImageView = (ImageView) rootView.findViewById(R.id.slide_youtube);
                youtubeImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppHelper.openYoutubeChannel(getContext());
                    }
                });
            } else {
                rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_intro, container, false);
            }

            final VideoView videoView = (VideoView) rootView.findViewById(R.id.videoView);
            videoView.setBackgroundColor(Color.TRANSPARENT);
            // The android.resource URI resolves the raw resource by name inside this app's
            // package.
            videoView.setVideoURI(Uri.parse("android.resource://"
                    + AppHelper.getAppPackageName(rootView.getContext())
                    + "/raw/" + videoName));

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // VideoView has no looping setter, so looping is set on the MediaPlayer once
                    // it is prepared. Playback starts as soon as it is ready, without waiting for
                    // playVideo.
                    mp.setLooping(looping);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    videoView.start();
                }
            });
        } else {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.slideImage);

            // Without a background drawable, the image from the layout stays in place.
            if (backgroundDrawable != null) {
                imageView.setImageDrawable(backgroundDrawable);
            }

            ImageView iconImageView = (ImageView) rootView.findViewById(R.id.slideIcon);
            if (iconImageView != null) {
                iconImageView.setImageDrawable(iconDrawable);
            }
        }

        // Every layout used above must contain the slideTitulo and slideTexto views.
        TextView label = (TextView) rootView.findViewById(R.id.slideTitulo);
        label.setText(title);

        TextView textLabel = (TextView) rootView.findViewById(R.id.slideTexto);
        textLabel.setText(text);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        //nenhum estado é salvo por este fragmento
    }
}
