/*
 * Runs a full-screen, orientation-locked tutorial as a pager of seven slides built in onCreate.
 * The slide list is shared with the adapter, which serves its fragments by position. A page-change
 * listener redraws the dot row, relabels the next button on the last page and starts the selected
 * slide's video. On the last page, next marks the tutorial as seen and closes it, returning result
 * 1 only on the first viewing. The skip button stays hidden until the tutorial has been seen once.
 */
package br.com.eltara;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.eltara.prefs.AppHelper;
import br.com.eltara.prefs.PreferencesHelper;
import br.com.eltara.slide.SlideFragment;
import br.com.eltara.transform.ScalePageTransformer;

import com.eltara.uiw.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TutorialSlideActivity extends FragmentActivity {



    static {
        // Lets AppCompat inflate vector drawables from resources, set once when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * Order here is page order; the adapter and the dot row both read this list directly.
     */
    private List<SlideFragment> slides = new CopyOnWriteArrayList<>();

    /**
     * Set in onPageSelected and read by updateDots to pick which dot gets the active colour.
     */
    private int currentPosition = 0;

    /**
     * Closes the tutorial and releases the orientation lock that onCreate set.
     */
    private void finishTutorial(){
        finish();
        AppHelper.setScreenOrientation(this,false);
    }

    /**
     * Rebuilds the indicator from scratch on each call, adding one bullet TextView per slide, so
     * the dot count always follows slides.size().
     */
    private void updateDots(){
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.layoutDots);

        layout.removeAllViews();

        for(int i = 0; i < slides.size(); i++){
            TextView tv = new TextView(this);
            tv.setTextSize(35);

            if(currentPosition == i){
                tv.setTextColor(AppHelper.getCompatColor(this,R.color.dotSlideActive));
            }else{
                tv.setTextColor(AppHelper.getCompatColor(this,R.color.dotSlideInactive));
            }


            // API 24 and later use the Html.fromHtml overload that takes flags; older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                tv.setText(Html.fromHtml("&#8226;", Html.FROM_HTML_MODE_LEGACY));
            } else {
                tv.setText(Html.fromHtml("&#8226;"));
            }



            layout.addView(tv);
        }
    }

    @Override
    public void onBackPressed(){
        // Super is never called, so back moves to the previous page but does not close the
        // tutorial, and it does nothing on the first page.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        AppHelper.setScreenOrientation(this, true);

        setContentView(R.layout.activity_screen_slide);

        SlideFragment introSlide = new SlideFragment();
        introSlide.setVideoContent("introducao_tutorial", getString(R.string.tutorial_slide_introducao_titulo),getString(R.string.tutorial_slide_introducao_texto), false);

        SlideFragment tutIntroMov = new SlideFragment();
        tutIntroMov.setPageContent(AppHelper.getDrawableCompat(this,R.drawable.tutorial_movimento),AppHelper.getTintedDrawable(this,R.drawable.tool_movimento,Color.WHITE), getString(R.string.tutorial_slide_movimento_titulo),getString(R.string.tutorial_slide_movimento_texto));

        SlideFragment tutMoveParaFrente = new SlideFragment();
        tutMoveParaFrente.setPageContent(AppHelper.getDrawableCompat(this,R.drawable.tutorial_sequencia),AppHelper.getTintedDrawable(this,R.drawable.tool_mov_sequence,Color.WHITE), getString(R.string.tutorial_slide_sequencia_titulo),getString(R.string.tutorial_slide_sequencia_texto));

        SlideFragment tutStabilize = new SlideFragment();
        tutStabilize.setPageContent(AppHelper.getDrawableCompat(this,R.drawable.tutorial_estabilizacao),AppHelper.getTintedDrawable(this,R.drawable.tool_estabilizar,Color.WHITE), getString(R.string.tutorial_slide_estabilizacao_titulo),getString(R.string.tutorial_slide_estabilizacao_texto));

        SlideFragment tutSelecao = new SlideFragment();
        tutSelecao.setPageContent(AppHelper.getDrawableCompat(this,R.drawable.tutorial_selecao),AppHelper.getTintedDrawable(this,R.drawable.tool_remover_pontos,Color.WHITE), getString(R.string.tutorial_slide_selecao_titulo),getString(R.string.tutorial_slide_selecao_texto));

        SlideFragment tutMask = new SlideFragment();
        tutMask.setPageContent(AppHelper.getDrawableCompat(this,R.drawable.tutorial_mascara),AppHelper.getTintedDrawable(this,R.drawable.tool_mask,Color.WHITE), getString(R.string.tutorial_slide_mascara_titulo),getString(R.string.tutorial_slide_mascara_texto));

        SlideFragment tutEnd = new SlideFragment();
        tutEnd.setEndScreen(true);
        tutEnd.setVideoContent("encerramento_tutorial",getString(R.string.tutorial_slide_encerramento_titulo),getString(R.string.tutorial_slide_encerramento_texto), true);


        // Clearing first keeps a recreated activity from appending a second set of seven slides.
        slides.clear();
        slides.add(introSlide);
        slides.add(tutIntroMov);
        slides.add(tutMoveParaFrente);
        slides.add(tutStabilize);
        slides.add(tutSelecao);
        slides.add(tutMask);
        slides.add(tutEnd);

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new SlidePagerAdapter(getSupportFragmentManager());


        viewPager.setAdapter(pagerAdapter);

        // Draws pages in reverse order while ScalePageTransformer animates the swipe.
        viewPager.setPageTransformer(true,new ScalePageTransformer());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                currentPosition = position;
                updateDots();

                Button nextSlideButton = (Button)findViewById(R.id.proximoTutorial);

                // The last page relabels the next button, whose click handler then finishes
                // instead of advancing.
                if(position  == slides.size()-1){
                    nextSlideButton.setText(getText(R.string.slide_tutorial_ok));
                }else{
                    nextSlideButton.setText(getText(R.string.slide_tutorial_proximo));
                }
                SlideFragment slide = slides.get(position);
                // Only the newly selected slide is told to play; other slides are not stopped
                // here.
                slide.playVideo();
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Draws the first dot set with currentPosition still 0.
        updateDots();


        Button skip = (Button)findViewById(R.id.pularTutorial);

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TutorialSlideActivity.this.finishTutorial();


            }
        });


        // On the first run the user must page through to the end, because skip is hidden until the
        // tutorial is marked as seen.
        if(!PreferencesHelper.isTutorialSeen(this)){
            skip.setVisibility(View.INVISIBLE);
        }






        Button nextSlideButton = (Button)findViewById(R.id.proximoTutorial);

        nextSlideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager.getCurrentItem() < slides.size() -1) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    // The result is set before the seen flag is written, so result 1 reaches the
                    // caller only the first time the tutorial is completed.
                    if(!PreferencesHelper.isTutorialSeen(TutorialSlideActivity.this)){
                        TutorialSlideActivity.this.setResult(1);
                    }
                    PreferencesHelper.setTutorialSeen(TutorialSlideActivity.this,true);
                    TutorialSlideActivity.this.finishTutorial();
                }


            }
        });

    }



    /**
     * Returns the prebuilt SlideFragment instances from slides instead of creating new ones;
     * getCount follows the list size.
     */
    private class SlidePagerAdapter extends FragmentPagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return slides.get(position);
        }

        @Override
        public int getCount() {
            return slides.size();
        }
    }
}
