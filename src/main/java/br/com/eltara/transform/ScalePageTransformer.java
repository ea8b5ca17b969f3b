package br.com.eltara.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Efeito de transformação do slide.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        // position is the page's offset from the center, in page widths. 0 is centered, -1 is one
        // full page to the left.
        if (position < -1) {
            // [-Infinito, -1) - A página fica fora da janela de visualização.
            page.setAlpha(0);

        } else if (position <= 1) {
            //[-1, 1] - Torna a página aumentar e diminuir, o tamanho depende da distância da página ao centro da janela de visualização.
            // Modifica a escala da página (em relação ao seu centro)

            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Scale is clamped at 0.85. At position 0, scale is 1 and alpha is 1. At position 0.5,
            // 1 - 0.5 = 0.5 is raised to 0.85, so alpha = 0.5 + 0 × 0.5 = 0.5.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                // The shift pulls the shrunken page back toward the center, which narrows the gap
                // that scaling leaves.
                page.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                page.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Diminui


            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);

            // Escurece a página gradualmente.
            page.setAlpha(MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        } else { // (1,+Infinito]
            // Esta página está totalmente fora da tela.
            page.setAlpha(0);
        }
    }
}
