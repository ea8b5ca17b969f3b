/*
 * Starts JavaActivity through the nested Robolectric test, run by JUnitCore from main. It prints
 * every visible non-empty text by walking the view tree and renders the decor view into a PNG. The
 * process exits with 0 on success and 1 on any failure.
 */
package br.com.eltara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: launches JavaActivity, prints the texts on its screen and
 * writes a PNG of it to target/screen.png. Run it with the README's start command.
 */
public class Launch {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Screen.class);
        // Failure traces go to stderr, apart from the screen listing printed on stdout.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The qualifiers fix a 360x640 dp screen at xhdpi, so the decor view and the PNG have a fixed
     * size.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {

        @Test
        public void show() throws Exception {
            JavaActivity activity = Robolectric.buildActivity(JavaActivity.class).setup().get();
            // Idling runs the layout and other work posted during setup before the tree is read
            // and drawn.
            ShadowLooper.idleMainLooper();
            View decor = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getTitle());
            printTexts(decor);
            // The bitmap takes the decor view's laid-out size; drawing into it renders the whole
            // window.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png");
        }

        private static void printTexts(View view) {
            // A hidden or gone view is skipped with all of its children, even visible ones.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
