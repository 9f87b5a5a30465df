/*
 * A SurfaceView that attaches the given camera and starts its preview once its surface is created;
 * it registers itself as its own holder callback, so nothing else needs wiring.
 */
package shared.core.base.common.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.calnenor.pmjay.activity.utility.Logger;

/** Shows the camera's preview once its surface exists. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private final Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            // A camera that fails to attach or start is only logged, and the view stays blank.
            Logger.e("CameraPreview", e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
