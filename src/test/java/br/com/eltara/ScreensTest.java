/*
 * Robolectric tests that drive three screens through their real layouts and check what each
 * activity hands back when it finishes: the tutorial's pager, dots, back handling and result code,
 * the new-memory chooser's gallery button, and the settings screen's title. Each test builds its
 * activity through open, which runs the full lifecycle and then drains the main looper, so work
 * posted during start-up has run before any assertion. The tutorial test relies on its own order
 * of steps, because the first run stores the seen flag in preferences and the second launch reads
 * it.
 */
package br.com.eltara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltara.uiw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import br.com.eltara.prefs.PreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setup takes the activity through create, start and resume. Idling the main looper afterwards
     * runs any runnables posted during those callbacks, so views updated by posted code are no
     * longer in their initial state.
     */
    private static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void tutorialStepsThroughSevenSlidesAndReturnsOneOnlyTheFirstTime() {
        TutorialSlideActivity tutorial = open(TutorialSlideActivity.class);
        ViewPager pager = tutorial.findViewById(R.id.pager);
        Button next = tutorial.findViewById(R.id.proximoTutorial);
        LinearLayout dots = tutorial.findViewById(R.id.layoutDots);
        assertEquals(7, dots.getChildCount());
        // On a first run the skip button is hidden.
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.pularTutorial).getVisibility());

        // Back on the first slide leaves the activity open.
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
        // Six clicks move from slide 0 to slide 6, the last of the seven dots. The looper is idled
        // after each click so the page change and dot recolouring are done before the next click.
        for (int i = 0; i < 6; i++) {
            next.performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(6, pager.getCurrentItem());
        assertEquals("OK", next.getText().toString());
        int active = tutorial.getColor(R.color.dotSlideActive);
        assertEquals(active, ((TextView) dots.getChildAt(6)).getCurrentTextColor());
        assertEquals(tutorial.getColor(R.color.dotSlideInactive), ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        // On a later slide, back steps one slide back instead of finishing: from 6 to 5.
        tutorial.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(5, pager.getCurrentItem());
        // This click returns to the last slide. The second click lands there and finishes with
        // result 1, which also stores the seen flag. Idling in between makes sure the pager has
        // reached the last slide first.
        next.performClick();
        ShadowLooper.idleMainLooper();
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(1, shadowOf(tutorial).getResultCode());
        assertTrue(PreferencesHelper.isTutorialSeen(tutorial));

        // This launch sees the flag stored by the first run, so the skip button shows and finishes
        // with RESULT_CANCELED instead of 1.
        TutorialSlideActivity again = open(TutorialSlideActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.pularTutorial).getVisibility());
        again.findViewById(R.id.pularTutorial).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void newMemoryReturnsTwoForGallery() {
        NewMemoryOptionsActivity gallery = open(NewMemoryOptionsActivity.class);
        // The gallery option finishes with result 2; StartTest.resultRoutes feeds that same code
        // to the start screen.
        gallery.findViewById(R.id.btOpenGallery).performClick();
        assertTrue(gallery.isFinishing());
        assertEquals(2, shadowOf(gallery).getResultCode());
    }

    @Test
    public void settingsOpenOnTheirLayout() {
        ConfiguracaoActivity settings = open(ConfiguracaoActivity.class);
        // Takes the root of the content view as a LinearLayout whose first child is the title
        // TextView; the casts throw if that layout changes shape.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(settings.getString(R.string.configuracao_titulo), ((TextView) layout.getChildAt(0)).getText().toString());
        assertFalse(settings.isFinishing());
    }
}
