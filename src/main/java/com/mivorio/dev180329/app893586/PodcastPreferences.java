/*
 * Reads the player type from the preferences file named after the package plus "_preferences", the
 * name Android's default shared preferences use, so values saved there appear here.
 */
package com.mivorio.dev180329.app893586;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by the audio pages, kept in the app's default preferences file.
 */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * @return the stored player type, STREAM when none or an unknown one is stored
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, null);
        if (name != null) {
            // Names are matched in a loop instead of with valueOf, so an unknown stored name falls
            // back to STREAM rather than throwing.
            for (PlayerType t : PlayerType.values()) {
                if (t.name().equals(name)) {
                    return t;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
