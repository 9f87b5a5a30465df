package shared.core.base.common.util;

import android.location.Location;

/** The last location fix, handed over by the screen that starts a capture. */
public class LocationHolder {
    public static Location location;
}
