/*
 * Checks ScalePageTransformer on one 200×100 view at several positions. Scale falls from 1 at the
 * centre to a floor of 0.85, and alpha falls with it to 0.5. Translation is the horizontal margin,
 * 200·(1−scale)/2, less half the vertical margin, 100·(1−scale)/2. Its sign flips between the left
 * and right sides, and pages beyond ±1 are fully hidden.
 */
package br.com.eltara.transform;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScalePageTransformerTest {

    private static void assertPage(View page, float scale, float alpha, float translationX) {
        assertEquals(scale, page.getScaleX(), 1e-4);
        assertEquals(scale, page.getScaleY(), 1e-4);
        assertEquals(alpha, page.getAlpha(), 1e-4);
        assertEquals(translationX, page.getTranslationX(), 1e-4);
    }

    @Test
    public void pagesShrinkAndFadeTowardTheSidesAndHideBeyondThem() {
        View page = new View(RuntimeEnvironment.getApplication());
        // A laid-out size is needed because the margins are derived from the view's width and
        // height.
        page.layout(0, 0, 200, 100);
        ScalePageTransformer transformer = new ScalePageTransformer();

        transformer.transformPage(page, 0);
        assertPage(page, 1, 1, 0);
        // Left of centre the page is pulled right by the width margin less half the height margin.
        transformer.transformPage(page, -0.1f);
        assertPage(page, 0.9f, 0.5f + 0.05f / 0.15f * 0.5f, 10 - 2.5f);
        // The scale stops at 0.85, where the page is at half alpha.
        transformer.transformPage(page, 0.5f);
        assertPage(page, 0.85f, 0.5f, -15 + 3.75f);

        transformer.transformPage(page, -1.5f);
        assertEquals(0, page.getAlpha(), 0);
        // Alpha is reset first, so the next check shows that the right side sets it to 0 itself.
        page.setAlpha(1);
        transformer.transformPage(page, 1.5f);
        assertEquals(0, page.getAlpha(), 0);
    }
}
