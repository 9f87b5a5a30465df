/*
 * Finds the capture layout's overlay, hint and action views once; build it after setContentView,
 * since findViewById returns null before the layout exists.
 */
package shared.core.base.common.util;

import android.app.Activity;
import android.view.View;

import org.calnenor.pmjay.R;

/** The capture layout's views laid over the camera preview. */
public class CameraOverlay {
    public final View overlayView, hintView, actionView;

    public CameraOverlay(Activity activity) {
        overlayView = activity.findViewById(R.id.overlayView);
        hintView = activity.findViewById(R.id.hintView);
        actionView = activity.findViewById(R.id.actionView);
    }
}
