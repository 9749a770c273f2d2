package cn.pridalor.app.smartdevice.anr.logic.data;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;

import java.util.Locale;

/**
 * The user's settings and account state, kept in one SharedPreferences file.<br>
 * Every accessor reads or writes that file on each call and nothing is cached here, so several
 * instances (the LCC's and the sync thread's) always see the same values. Writes are committed at
 * once, because the app may exit right after one.
 */
public class UserSharedPrefs {

    private static final String PREFS_NAME = "UserSharedPrefs";

    private static final String KEY_LANG = "lang";
    private static final String KEY_SIGN_IN = "signIn";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_BLUR_PHONE_NUMBER = "blurPhoneNumber";
    private static final String KEY_BLUR_EMAIL_ADDRESS = "blurEmailAddress";
    private static final String KEY_SIMULATE = "simulate";
    private static final String KEY_VERSION_CODE = "versionCode";

    private SharedPreferences m_sp;

    public UserSharedPrefs(Context ctx) {
        m_sp = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Chosen language as Config.LANGUAGE.toString(); "system" until one is chosen.
     */
    public String getLang() {
        return m_sp.getString(KEY_LANG, Config.LANGUAGE.SYSTEM.toString());
    }

    public void setLang(String strLang) {
        m_sp.edit().putString(KEY_LANG, strLang).commit();
    }

    /**
     * The language "system" stands for, taken from the device locale: en gives EN_US, zh in TW or
     * HK gives ZH_TW, other zh gives ZH_CN, and anything else "system" (the device locale as is).
     */
    public String getLangDefault() {
        Locale locale = Locale.getDefault();
        String strLang = locale.getLanguage().toLowerCase(Locale.US);
        String strCountry = locale.getCountry().toLowerCase(Locale.US);
        if (strLang.contains("en")) {
            return Config.LANGUAGE.EN_US.toString();
        } else if (strLang.contains("zh")) {
            if (strCountry.contains("tw") || strCountry.contains("hk")) {
                return Config.LANGUAGE.ZH_TW.toString();
            }
            return Config.LANGUAGE.ZH_CN.toString();
        }
        return Config.LANGUAGE.SYSTEM.toString();
    }

    public boolean getSignIn() {
        return m_sp.getBoolean(KEY_SIGN_IN, false);
    }

    public void setSignIn(boolean bSignIn) {
        m_sp.edit().putBoolean(KEY_SIGN_IN, bSignIn).commit();
    }

    /**
     * Afterwards getSignIn() is false; the username stays.
     */
    public void signOut() {
        setSignIn(false);
    }

    public String getUsername() {
        return m_sp.getString(KEY_USERNAME, null);
    }

    public void setUsername(String strUsername) {
        m_sp.edit().putString(KEY_USERNAME, strUsername).commit();
    }

    /**
     * The password as typed (compared with the typed text).
     */
    public String getPassword() {
        return m_sp.getString(KEY_PASSWORD, null);
    }

    public void setPassword(String strPassword) {
        m_sp.edit().putString(KEY_PASSWORD, strPassword).commit();
    }

    /**
     * Blurred bound phone number; null when none is bound.
     */
    public String getBlurPhoneNumber() {
        return m_sp.getString(KEY_BLUR_PHONE_NUMBER, null);
    }

    /**
     * null removes it.
     */
    public void setBlurPhoneNumber(String strBlur) {
        m_sp.edit().putString(KEY_BLUR_PHONE_NUMBER, strBlur).commit();
    }

    /**
     * Blurred bound e-mail address; null when none is bound.
     */
    public String getBlurEmailAddress() {
        return m_sp.getString(KEY_BLUR_EMAIL_ADDRESS, null);
    }

    /**
     * null removes it.
     */
    public void setBlurEmailAddress(String strBlur) {
        m_sp.edit().putString(KEY_BLUR_EMAIL_ADDRESS, strBlur).commit();
    }

    /**
     * True skips the account server.
     */
    public boolean isSimulate() {
        return m_sp.getBoolean(KEY_SIMULATE, false);
    }

    public void setSimulate(boolean bSimulate) {
        m_sp.edit().putBoolean(KEY_SIMULATE, bSimulate).commit();
    }

    /**
     * Data migration marker: 10 or more means the user data was moved. 0 until set.
     */
    public int getVersionCode() {
        return m_sp.getInt(KEY_VERSION_CODE, 0);
    }

    public void setVersionCode(int nVersionCode) {
        m_sp.edit().putInt(KEY_VERSION_CODE, nVersionCode).commit();
    }
}
