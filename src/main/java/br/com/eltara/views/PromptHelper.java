package br.com.eltara.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import br.com.eltara.prefs.AppHelper;
import br.com.eltara.prefs.PreferencesHelper;

import com.eltara.uiw.R;

import java.util.Date;

/**
 * Asks the user to rate the app after successful saves.
 */
public class PromptHelper {

    /**
     * The prompt is due on the third successful save counted since the last "not now" (or since
     * install), so a user is asked only after the app has worked for them a few times.
     */
    public static final int SAVES_BEFORE_PROMPT = 3;

    /**
     * Counts one successful save and, when due and not hidden, shows the rating prompt: rate opens
     * the store page (AppHelper.rateApp hides the prompt for good), not now starts the count again,
     * never hides it.
     */
    public static void show(final Activity activity) {
        PreferencesHelper.incrementVideoSuccess(activity);

        if (PreferencesHelper.isReviewHidden(activity)
                || PreferencesHelper.getVideoSuccessCount(activity) < SAVES_BEFORE_PROMPT) {
            return;
        }

        if (PreferencesHelper.getFirstReviewDate(activity) == null) {
            PreferencesHelper.setFirstReviewDate(activity, new Date());
        }

        new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle)
                .setTitle(activity.getString(R.string.avaliar_titulo))
                .setMessage(activity.getString(R.string.avaliar_texto))
                .setPositiveButton(activity.getString(R.string.avaliar_botao_avaliar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.rateApp(activity);
                    }
                })
                .setNeutralButton(activity.getString(R.string.avaliar_botao_depois), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferencesHelper.resetVideoSuccess(activity);
                    }
                })
                .setNegativeButton(activity.getString(R.string.avaliar_botao_nunca), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PreferencesHelper.setReviewHidden(activity, true);
                    }
                })
                .show();
    }
}
