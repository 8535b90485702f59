package com.common;

import android.os.Handler;
import android.os.Looper;

import com.falconjoy.gp.solitaire.MainActivity;

import java.io.File;
import java.util.Locale;

/**
 * The bridge between Java and the game's native engine.
 */
public class GameJniHelper {

    /**
     * Implemented by the game's native engine. 1: cancelled, no SD card or not saved; 2: avatar
     * saved.
     */
    public static native void nativeSetAvatar(int result);

    /**
     * The game's language code: "zht" for traditional Chinese, "zh" for other Chinese, else the
     * locale's language.
     */
    public static String getCurLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (!"zh".equals(language)) {
            return language;
        }
        String country = locale.getCountry();
        if ("Hant".equals(locale.getScript()) || "TW".equals(country) || "HK".equals(country)
                || "MO".equals(country)) {
            return "zht";
        }
        return "zh";
    }

    /** The file name of the avatar path that the game last gave to setPermission. */
    public static String getAvatarName() {
        return new File(Avatar.avatarPath).getName();
    }

    /** Opens the avatar dialog for that path on the main thread; the game calls from its own. */
    public static void showAvatarDialogCallBack() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MainActivity.avatar.showAvatarDialog(Avatar.avatarPath);
            }
        });
    }
}
