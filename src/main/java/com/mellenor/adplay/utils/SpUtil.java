/*
 * Stores string settings in one private SharedPreferences file. Reads default to "", so an empty
 * value and a key that was never set look the same.
 */
package com.mellenor.adplay.utils;

import android.content.Context;

public class SpUtil {

  public static final String TOKEN = "token";
  public static final String PERMISSION_STATE = "permission_state";
  public static final String PRIVACY_STATE = "privacy_state";
  private static final String SPFILE = "MELLENOR";

  public static String get(Context context, String key) {
    return context.getSharedPreferences(SPFILE, Context.MODE_PRIVATE).getString(key, "");
  }

  public static void set(Context context, String key, String value) {
    try {
      // apply writes in the background; exceptions are printed, not thrown.
      context.getSharedPreferences(SPFILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void setNotExits(Context context, String key, String value) {
    try {
      // Writes only when the current value is empty, so a stored "" counts as absent and is
      // overwritten.
      if ("".equals(get(context, key))) {
        context.getSharedPreferences(SPFILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
