package shared.core.base.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Loads a saved photo and stamps it with the time and a caption. */
public class BitmapLoader {
    /** The context is the caller's; decoding and drawing need none. */
    public BitmapLoader(Context context) {
    }

    /** The photo with the caption drawn on it, also written back over the file; null when it does not decode. */
    public Bitmap loadWithCaption(File file, String caption) throws IOException {
        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (decoded == null) {
            return null;
        }
        Bitmap bitmap = decoded.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setTextSize(bitmap.getWidth() / 30f);
        Canvas canvas = new Canvas(bitmap);
        float y = bitmap.getHeight() - 2.5f * paint.getTextSize();
        for (String line : new String[]{TextFormatter.getDisplayDateTime(), caption}) {
            canvas.drawText(line, paint.getTextSize(), y, paint);
            y += 1.2f * paint.getTextSize();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return bitmap;
    }
}
