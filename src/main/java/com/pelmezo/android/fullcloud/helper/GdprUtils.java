/*
 * Answers two consent questions from device state: whether the configured locale's country appears
 * in the eu_country_codes string-array resource, and whether a GDPR choice has already been stored
 * in shared preferences.
 */
package com.pelmezo.android.fullcloud.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.pelmezo.android.fullcloud.library.SharedPreferencesManager;
import com.mojing.android.R;

public final class GdprUtils {

  public static boolean isEuCountry(Context context) {
    Configuration config = context.getResources().getConfiguration();
    String countryCode = config.locale.getCountry();

    String[] countryCodes = context.getResources().getStringArray(R.array.eu_country_codes);

    for (String euCountryCode : countryCodes) {
      if (TextUtils.equals(countryCode, euCountryCode)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasGdprConsent() {
    // True once either the accepted or the declined flag is set, so it means an answer was
    // recorded, not that consent was given.
    return SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.gdpr_accepted", false)
        || SharedPreferencesManager.getBoolean("com.pelmezo.android.preference.gdpr_declined", false);
  }
}
