/*
 * Builds, once per process, a map from every ISO country code Locale knows to its English name,
 * e.g. "DE" to "Germany"; synchronized so two first calls cannot both build it.
 */
package com.quanoria.bigduckvpn.connection_util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Country code to its English label, from java.util.Locale. */
public final class CountryNames {

    private static Map<String, String> names;

    private CountryNames() {
    }

    public static synchronized Map<String, String> getAll() {
        if (names == null) {
            names = new HashMap<>();
            for (String code : Locale.getISOCountries()) {
                names.put(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH));
            }
        }
        return names;
    }
}
