/*
 * Stores session values in a private preferences file; each setter writes with commit, which saves
 * before returning. The getters answer "" or 0 for a key never set. createLoginSession writes the
 * name and email keys in one edit.
 */
package bo.gob.agetic.seguimiento.services;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session of the signed-in user, kept in the private shared preferences file.
 */
public class SessionManager {
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(Constantes.XML_PRIVATE, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String name, String email) {
        pref.edit().putString("name", name).putString("email", email).commit();
    }

    public void setString(String key, String value) {
        pref.edit().putString(key, value).commit();
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    public void setInt(String key, int value) {
        pref.edit().putInt(key, value).commit();
    }

    public int getInt(String key) {
        return pref.getInt(key, 0);
    }
}
