package org.calnenor.pmjay;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import java.lang.reflect.Field;
import org.calnenor.pmjay.activity.db.PMJAYDB;
import org.calnenor.pmjay.activity.utility.volley.SingletonRequestQueue;

/**
 * Application used under Robolectric (see robolectric.properties).
 *
 * <p>Android installs the manifest's {@code <provider>}s right before {@code Application.onCreate()};
 * Robolectric 4.18.1 does not (its AndroidTestEnvironment has an installContentProviders flag that is
 * off and has no public switch), so androidx.startup's InitializationProvider, and with it
 * WorkManagerInitializer, would never run. This does what the framework does, with public APIs only.
 */
public class RobolectricTestApp extends PMJAYApplication {
    @Override
    public void onCreate() {
        resetAndroidxSingletons();
        installManifestProviders();
        super.onCreate();
    }

    private void installManifestProviders() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return;
            }
            for (ProviderInfo provider : info.providers) {
                ContentProvider instance = (ContentProvider)
                        Class.forName(provider.name).getDeclaredConstructor().newInstance();
                instance.attachInfo(this, provider); // calls onCreate(), as ActivityThread.installProvider does
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric keeps one class loader (and so every static) for all tests of the same SDK, but makes a
     * new Application for each test: forget the previous test's AppInitializer and WorkManager.
     */
    private static void resetAndroidxSingletons() {
        try {
            Class<?> wm = Class.forName("androidx.work.impl.WorkManagerImpl");
            Object old = staticField(wm, "sDefaultInstance").get(null);
            if (old != null) {
                ((androidx.work.impl.WorkManagerImpl) old).getWorkDatabase().close();
            }
            staticField(wm, "sDefaultInstance").set(null, null);
            staticField(wm, "sDelegatedInstance").set(null, null);
            staticField(Class.forName("androidx.startup.AppInitializer"), "sInstance").set(null, null);
            // and the app's own singletons, made with the previous test's Application
            Object db = staticField(PMJAYDB.class, "instance").get(null);
            if (db != null) {
                ((PMJAYDB) db).close();
            }
            staticField(PMJAYDB.class, "instance").set(null, null);
            Object queue = staticField(SingletonRequestQueue.class, "instance").get(null);
            if (queue != null) {
                ((SingletonRequestQueue) queue).getRequestQueue().stop();
            }
            staticField(SingletonRequestQueue.class, "instance").set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
