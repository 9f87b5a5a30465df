/*
 * Takes one photo with the legacy Camera API for the CaptureData passed in by the caller, then
 * returns that data with the saved file's path, name, time and coordinates. onCreate reads the
 * extras, builds a caption from the current time and a geocoded address (or raw coordinates),
 * binds the views, and calls resetCapture, which opens the camera or asks for permissions first.
 * The save button triggers takePicture, and pictureCallback writes the JPEG and switches the
 * screen to a captioned review image. The submit button fills captureData from captureFile and
 * sets RESULT_OK. The camera, captureFile and captionAddress fields are shared across these steps.
 */
package org.calnenor.pmjay.activity.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import shared.core.base.common.data.model.CaptureData;
import shared.core.base.common.util.BitmapLoader;
import shared.core.base.common.util.CameraOverlay;
import shared.core.base.common.util.CameraPreview;
import shared.core.base.common.util.ImagePrefix;
import shared.core.base.common.util.LocationHolder;
import shared.core.base.common.util.TextFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

import org.calnenor.pmjay.R;
import org.calnenor.pmjay.activity.utility.Logger;

public class CaptureActivity extends AppCompatActivity implements View.OnClickListener {

    public final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Compared in onRequestPermissionsResult, so a permission answer to any other request code
     * never opens the camera.
     */
    public int permissionRequestCode = 312;
    public double lat, lng;
    /**
     * caption is the display time, a newline and captionAddress. Only captionAddress is passed to
     * BitmapLoader for the saved image.
     */
    public String caption = "", captionAddress = "";
    public FrameLayout frameLayout;
    public RelativeLayout rlCamera;
    public TextView tvCaptureImageAddress;
    public ImageView ivCaptureImage;
    public Button btnOpenCamera, btnSaveImage, btnImageOK;
    public Camera camera;
    public CameraPreview cameraPreview;
    public CaptureData captureData;
    public String filePrefix;
    public CameraOverlay mCameraOverlay;
    /**
     * Set by pictureCallback, and reset to null if the write fails. Submit returns data only while
     * this is non-null.
     */
    public File captureFile;

    @Override
    public void onBackPressed() {
        // No setResult is called here, so unless an earlier setResult ran, the caller gets
        // RESULT_CANCELED.
        SessionCleaner.clear();
        CaptureActivity.this.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOpenCamera:
                try {
                    Intent returnIntent = new Intent();
                    // The caller receives result code 1 with no extras, which is distinct from
                    // RESULT_OK (-1) and RESULT_CANCELED (0).
                    setResult(1, returnIntent);
                    try {
                        if (camera != null) {
                            // The preview callback is cleared and the preview stopped before
                            // release, so that no frame is delivered to a released camera.
                            camera.setPreviewCallback(null);
                            camera.stopPreview();
                            camera.release();
                            camera = null;
                        }
                    } catch (Exception e) {
                        //catching exception to avoid the java.lang.RuntimeException: Camera is being used after Camera.release()
                        //This exception occurs when camera already released
                    }
                    CaptureActivity.this.finish();
                } catch (Exception e) {
                    Logger.e("Camera Reopen", e.getMessage());
                }
                break;
            case R.id.btmSaveImage:
                // The JPEG arrives later and asynchronously in pictureCallback. Without an open
                // camera, the tap does nothing.
                if (camera != null)
                    camera.takePicture(null, null, pictureCallback);
                break;
            case R.id.btmSubmitImage:
                // Without a written file, the activity finishes without setting RESULT_OK.
                if (captureFile != null) {
                    captureData.setImagePath(captureFile.getAbsolutePath());
                    captureData.setImageName(captureFile.getName());
                    captureData.setCapturedAt(TextFormatter.getTimestamp());
                    // Doubles are joined with a comma, so 12.5 and 77.25 give "12.5,77.25". With
                    // no location fix this gives "0.0,0.0".
                    captureData.setLatLong(String.valueOf(lat) + "," + String.valueOf(lng));
                    Intent intent = new Intent();
                    // Uses the same simple-class-name key that onCreate reads the incoming
                    // CaptureData from.
                    intent.putExtra(CaptureData.class.getSimpleName(), captureData);
                    setResult(RESULT_OK, intent);
                }
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        Intent intent = getIntent();
        if (intent.hasExtra(CaptureData.class.getSimpleName())) {
            captureData = (CaptureData) intent.getSerializableExtra(CaptureData.class.getSimpleName());
            filePrefix = intent.getStringExtra(ImagePrefix.class.getSimpleName());
        }

        // With no CaptureData extra, nothing below runs: no views are bound and no camera opens.
        if (captureData != null) {
            try {
                // Any exception in this block, for example from a missing location, a geocoder
                // failure or an empty address list at get(0), leads to the coordinate caption in
                // the catch.
                lat = LocationHolder.location.getLatitude();
                lng = LocationHolder.location.getLongitude();
                // A zero in either coordinate counts as no fix. The address stays empty, and
                // resetCapture later shows the time alone.
                if (lat != 0 && lng != 0) {
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                    // At most one address is requested. An empty list throws at get(0) and falls
                    // back to coordinates, so 12.5 and 77.25 give "Lat: 12.5, Lng :77.25".
                    List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                    if (addresses != null) {
                        captionAddress = addresses.get(0).getAddressLine(0);
                        // resetCapture rebuilds caption with a fresh time, so only the address
                        // part from here lasts.
                        caption = TextFormatter.getDisplayDateTime() + "\n" + captionAddress;
                    }
                }
            } catch (Exception e) {
                captionAddress = "Lat: " + String.valueOf(lat) + ", Lng :" + String.valueOf(lng);
                caption = TextFormatter.getDisplayDateTime() + "\n" + captionAddress;
            }

            try {
                mCameraOverlay = new CameraOverlay(this);
                mCameraOverlay.overlayView.setVisibility(View.VISIBLE);
                mCameraOverlay.hintView.setVisibility(View.VISIBLE);
                mCameraOverlay.actionView.setVisibility(View.VISIBLE);
                frameLayout = findViewById(R.id.frameLayout);
                tvCaptureImageAddress = findViewById(R.id.tvCaptureImageAddress);
                tvCaptureImageAddress.setText(caption);
                btnOpenCamera = findViewById(R.id.btnOpenCamera);
                btnOpenCamera.setOnClickListener(this);
                btnSaveImage = findViewById(R.id.btmSaveImage);
                btnSaveImage.setOnClickListener(this);
                rlCamera = findViewById(R.id.rlCamera);
                ivCaptureImage = findViewById(R.id.ivCaptureImage);
                btnImageOK = findViewById(R.id.btmSubmitImage);
                btnImageOK.setOnClickListener(this);
                // This must run after every findViewById above, because it touches the views and
                // adds the preview to frameLayout.
                resetCapture();
            } catch (Exception e) {
                // Camera.open throws when the camera is busy or missing: the capture is cancelled.
                Toast.makeText(this, R.string.cameraUnavailable, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // pictureCallback releases this same camera without nulling the field, so this block
            // can run on a released camera. The catch absorbs that case.
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            //catching exception to avoid the java.lang.RuntimeException: Camera is being used after Camera.release()
            //This exception occurs when camera already released
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera opens only for this request code and only when every permission is granted.
        // If any is denied, no preview is shown. A camera that cannot be opened cancels the capture.
        if (requestCode == this.permissionRequestCode && hasPermissions()) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                Toast.makeText(this, R.string.cameraUnavailable, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The preview is added to frameLayout, which onCreate bound before resetCapture asked
            // for permissions.
            cameraPreview = new CameraPreview(this, camera);
            frameLayout.addView(cameraPreview);
        }
    }

    /**
     * Passed to takePicture as the JPEG callback, so data holds the encoded JPEG bytes.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            captureFile = buildImageFile();
            if (captureFile == null)
                return;

            // Opening the stream creates the file, so the exists check passes whenever the open
            // succeeds.
            try (FileOutputStream fos = new FileOutputStream(captureFile)) {
                if (captureFile.exists()) {
                    // The camera is released and the screen switched from preview to review before
                    // the bytes are written.
                    camera.release();
                    rlCamera.setVisibility(View.GONE);
                    btnSaveImage.setVisibility(View.GONE);
                    btnImageOK.setVisibility(View.VISIBLE);
                    ivCaptureImage.setVisibility(View.VISIBLE);
                    fos.write(data);
                    // The stream is closed before BitmapLoader reads the file, so all the bytes
                    // are on disk. A null bitmap leaves the review image empty.
                    fos.close();
                    Bitmap captureBitmap = new BitmapLoader(CaptureActivity.this).loadWithCaption(captureFile, captionAddress);
                    if (captureBitmap != null) {
                        ivCaptureImage.setImageBitmap(captureBitmap);
                    }
                }
            } catch (Exception ex) {
                // An empty or partial file is not handed back: submit then cancels.
                captureFile = null;
                Toast.makeText(CaptureActivity.this, R.string.somethingWentWrongRetry, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Returns false at the first permission that is not granted. Both CAMERA and
     * WRITE_EXTERNAL_STORAGE must be held.
     */
    public boolean hasPermissions() {
        int result;
        for (String perms : permissions) {
            result = ContextCompat.checkSelfPermission(this, perms);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The directory is taken from captureData.getImagePath() and created with its parents if it is
     * missing. The name is prefix_referenceId.jpg, so directory /data/x, prefix P and reference 42
     * give /data/x/P_42.jpg. The same reference reuses the same file, and a missing prefix extra
     * yields a name starting with "null_".
     */
    public final File buildImageFile() {
        File file;
        file = new File(captureData.getImagePath());
        if (!file.exists()) {
            file.mkdirs();
        }
        return new File(file.getPath() + File.separator + filePrefix + "_" + captureData.getReferenceId() + ".jpg");
    }

    /**
     * Shows the live preview, hides the review image and submit button, and refreshes the caption
     * time.
     */
    public final void resetCapture() {
        rlCamera.setVisibility(View.VISIBLE);
        ivCaptureImage.setVisibility(View.GONE);
        btnImageOK.setVisibility(View.GONE);
        btnSaveImage.setVisibility(View.VISIBLE);
        caption = TextFormatter.getDisplayDateTime() + "\n" + captionAddress;
        tvCaptureImageAddress.setText(caption);
        // A file left by an earlier capture is deleted, so it cannot be submitted.
        if (captureFile != null) {
            if (captureFile.exists()) {
                captureFile.delete();
            }
        }
        if (hasPermissions()) {
            // Camera.open() opens the first back-facing camera and throws if that camera is
            // unavailable. The onCreate catch handles this.
            camera = Camera.open();
            cameraPreview = new CameraPreview(this, camera);
            frameLayout.addView(cameraPreview);
        } else {
            // The answer arrives in onRequestPermissionsResult, which opens the camera there
            // instead.
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        }
    }


}
