package br.com.eltara.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltara.uiw.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Armazenador de preferências do aplicativo.
 */
public class PreferencesHelper {

    /**
     * Retorna a data do último daily post.
     *
     * @param context Contexto da aplicação.
     * @return A data ou null.
     */
    public static Date getLastDailyPostDate(Context context) {
        // Dates are stored as dd-MM-yyyy text, so only the day is kept. A missing or unparseable
        // value returns null.
        Date result = null; // dd-MM-yyyy
        // SimpleDateFormat is not thread-safe, so each call builds its own instance.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        SharedPreferences preferences = getPreferences(context);
        String data = preferences.getString("dataUltimoDailyPost", null);
        if (data != null) {
            try {
                result = sdf.parse(data);
            } catch (ParseException ignored) {
            }
        }
        return result;
    }

    /**
     * Armazena a data do último daily post.
     *
     * @param context Contexto da aplicação.
     * @param data    A data do último daily post.
     */
    public static void setLastDailyPostDate(Context context, Date data) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        SharedPreferences preferences = getPreferences(context);
        // commit writes synchronously and blocks until the value is stored. Passing a null date
        // fails inside format.
        preferences.edit().putString("dataUltimoDailyPost", sdf.format(data)).commit();
    }

    /**
     * Seta o tutorial como visualizado (ou não).
     *
     * @param context  Contexto da aplicação.
     * @param watched Se deve setar como assistido o tutorial.
     */
    public static void setTutorialSeen(Context context, boolean watched) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putBoolean("visualizouTutorial", watched).commit();
    }

    /**
     * Informa a primeira data em que a tela de avaliar este app foi exibida para o usuário.
     *
     * @param context  Contexto da aplicação.
     * @param data A data.
     **/
    public static void setFirstReviewDate(Context context, Date data) {
        // Same dd-MM-yyyy text format that getFirstReviewDate parses.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        SharedPreferences preferences = getPreferences(context);
        preferences
                .edit().putString("dataPrimeiraAvaliacao", sdf.format(data)).commit();
    }

    /**
     * Diz se a tela de avaliar está bloqueada para não mostrar altomaticamente novamente.
     *
     * @param context Contexto da aplicação.
     * @param hide    Se a tela de avaliação está oculta.
     **/
    public static void setReviewHidden(Context context, boolean hide) {
        SharedPreferences preferences = getPreferences(context);
        // The key string must match the one read in isReviewHidden exactly, or the flag reads as
        // false.
        preferences
                .edit().putBoolean("naoMostarAvaliao", hide).commit();
    }

    /**
     * Se o tutorial foi visualizado anteriormente.
     */
    public static boolean isTutorialSeen(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean("visualizouTutorial", false);
    }

    //INÍCIO - CONTADORES

    public static int getVideoSuccessCount(Context context) {
        // The counter reads 0 when it has never been stored or after a reset.
        SharedPreferences preferences = getPreferences(context);
        return preferences.getInt("gerouVideoSucesso", 0);
    }

    public static void incrementVideoSuccess(Context context) {
        // The read and the write are separate steps, so the stored value is the count read here
        // plus one.
        int currentTotal = getVideoSuccessCount(context) + 1;
        SharedPreferences preferences = getPreferences(context);
        preferences.edit()
                .putInt("gerouVideoSucesso", currentTotal).commit();
    }

    public static void resetVideoSuccess(Context context) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putInt("gerouVideoSucesso", 0).commit();
    }

    //FIM



    /**
     * Se a tela de avaliar este app não deve ser mostrada automaticamente.
     *
     * @param context Contexto da aplicação.
     **/
    public static boolean isReviewHidden(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences
                .getBoolean("naoMostarAvaliao", false);
    }

    /**
     * Obtém a primeira data em que a tela de avaliar este aplicativo foi exibida automaticamente para o usuário.
     *
     * @param context Contexto da aplicação.
     * @return null caso jamais foi exibida ou a primeira data em que isto ocorreu.
     **/
    public static Date getFirstReviewDate(Context context) {
        Date result = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        SharedPreferences preferences = getPreferences(context);
        String data = preferences
                .getString("dataPrimeiraAvaliacao", null);
        if (data != null) {
            try {
                result = sdf.parse(data);
            } catch (ParseException ignored) {
            }
        }

        return result;
    }

    /**
     * Obtém se o pirata já foi algora gerado alguma vez na vida.
     *
     * @param context Contexto da aplicação.
     **/
    public static boolean isPirateGenerated(Context context) {
        // Stays false until markPirateGenerated runs. Nothing in this class clears it again.
        SharedPreferences preferences = getPreferences(context);
        return preferences
                .getBoolean("gerouPirata", false);

    }

    /**
     * Marca o pirata como gerado alguma vez na vida.
     *
     * @param context Contexto da aplicação.
     **/
    public static void markPirateGenerated(Context context) {
        SharedPreferences preferences = getPreferences(context);
        preferences
                .edit().putBoolean("gerouPirata", true).commit();
    }

    /**
     * All values live in one private file named by R.string.preference_file_key. Renaming that
     * string leaves earlier values in the old file, where they are no longer read.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }
}
