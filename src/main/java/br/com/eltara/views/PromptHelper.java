package br.com.eltara.views;

import android.app.Activity;

/**
 * SKELETON (to be implemented).
 */
public class PromptHelper {
    public static void show(Activity activity) { }
}
