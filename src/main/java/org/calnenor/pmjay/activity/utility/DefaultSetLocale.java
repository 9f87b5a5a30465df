package org.calnenor.pmjay.activity.utility;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class DefaultSetLocale {

    /** A context whose resources use the given language; an empty language leaves the context as it is. */
    public static Context setLocale(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return context;
        }
        Locale locale = new Locale(language);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
