package shared.core.base.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TextFormatter {

    /** The capture time that is stored, e.g. "2026-12-17 18:56:25". */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** The time shown in captions, e.g. "17 Dec 2026, 06:56 PM". */
    public static String getDisplayDateTime() {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date());
    }
}
