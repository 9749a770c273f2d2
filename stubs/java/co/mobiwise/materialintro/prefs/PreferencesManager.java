/*
 * Stand-in for the MaterialIntroView library (co.mobiwise.materialintro), which no registry serves:
 * only the members the app calls, written from its callers.
 */
package co.mobiwise.materialintro.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which intro usage ids have been shown, one boolean per id in the SharedPreferences file
 * "material_intro_preferences".
 */
public class PreferencesManager {

    private static final String PREFERENCES_NAME = "material_intro_preferences";

    private final SharedPreferences m_sp;

    public PreferencesManager(Context context) {
        m_sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return true once the intro with this usage id has been shown
     */
    public boolean isDisplayed(String id) {
        return m_sp.getBoolean(id, false);
    }

    /**
     * Marks the intro with this usage id as shown (called by MaterialIntroView).
     */
    public void setDisplayed(String id) {
        m_sp.edit().putBoolean(id, true).apply();
    }
}
