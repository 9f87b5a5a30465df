/*
 * Robolectric tests of CaptureActivity. open() puts a location fix in LocationHolder and an
 * address in the GeocodingService shadow, grants permissions if asked, then starts the screen with
 * a CaptureData for the photos folder and the prefix P. Each test then drives permission results,
 * button clicks or the picture callback by hand, and checks the caption, the views, the stored
 * photo and the result the screen returns.
 */
package org.calnenor.pmjay.activity.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import org.robolectric.RuntimeEnvironment;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import shared.core.base.common.data.model.CaptureData;
import shared.core.base.common.util.ImagePrefix;
import shared.core.base.common.util.LocationHolder;

/**
 * NATIVE graphics make Bitmap decoding, drawing and JPEG compression produce real pixels, which
 * the caption check counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureActivityTest.GeocodingService.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    /** The host's geocoding service: one address for the test's fix. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * Static because Robolectric creates the shadow itself; null makes getFromLocation return
         * no address.
         */
        static String line;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            if (line == null) return Collections.emptyList();
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, line);
            return Collections.singletonList(address);
        }
    }

    /** A camera that another app holds: it cannot be opened. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every open() fails, as on a device whose camera another app holds.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photos");

    /**
     * A null lat leaves no fix, the longitude is always 77.2, and grant false leaves the screen to
     * ask for permissions itself.
     */
    private ActivityController<CaptureActivity> open(Double lat, String address, boolean grant) {
        GeocodingService.line = address;
        // LocationHolder.location is static, so the previous open()'s fix is cleared first.
        LocationHolder.location = null;
        if (lat != null) {
            LocationHolder.location = new Location("gps");
            LocationHolder.location.setLatitude(lat);
            LocationHolder.location.setLongitude(77.2);
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Both extras are keyed by the classes' simple names; with reference id 42 and prefix P,
        // the photo is expected in dir as P_42.jpg.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra(CaptureData.class.getSimpleName(), new CaptureData("42", dir.getPath()))
                .putExtra(ImagePrefix.class.getSimpleName(), "P");
        return Robolectric.buildActivity(CaptureActivity.class, intent).setup();
    }

    /**
     * A 640x480 solid blue JPEG built with the JVM's AWT and ImageIO, which the test passes to the
     * picture callback.
     */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BufferedImage photo = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics g = photo.getGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 640, 480);
        ImageIO.write(photo, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void captionShowsAddressOrCoordinatesAndPermissionAttachesPreview() {
        CaptureActivity activity = open(28.6, "1 Main Road, Delhi", false).get();
        assertTrue(activity.tvCaptureImageAddress.getText().toString().endsWith("\n1 Main Road, Delhi"));
        // Without the grant the screen requests permissions, CAMERA first, and attaches no preview
        // yet.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, activity.frameLayout.getChildCount());
        shadowOf(activity.getApplication()).grantPermissions(activity.permissions);
        // Robolectric does not answer permission requests, so the test grants them and calls the
        // handler itself with request code 312.
        activity.onRequestPermissionsResult(312, activity.permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, activity.frameLayout.getChildCount());

        // With no geocoded address, the caption's last line falls back to the fix's coordinates;
        // with no fix at all, they read 0.0 and the geocoder's line goes unused.
        assertTrue(open(28.6, null, true).get().caption.endsWith("\nLat: 28.6, Lng :77.2"));
        assertTrue(open(null, "unused", true).get().caption.endsWith("\nLat: 0.0, Lng :0.0"));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aBusyCameraIsReportedAndCancels() {
        CaptureActivity activity = open(28.6, "x", false).get();
        shadowOf(activity.getApplication()).grantPermissions(activity.permissions);
        activity.onRequestPermissionsResult(312, activity.permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Opening the camera throws, so the screen shows cameraUnavailable, cancels and finishes.
        assertEquals(activity.getString(org.calnenor.pmjay.R.string.cameraUnavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoIsSavedCaptionedAndSubmitted() throws Exception {
        CaptureActivity activity = open(28.6, "1 Main Road, Delhi", true).get();
        activity.findViewById(org.calnenor.pmjay.R.id.btmSaveImage).performClick();
        // ShadowCamera takes no picture, so after the save click the test hands the JPEG to the
        // screen's callback itself.
        activity.pictureCallback.onPictureTaken(jpeg(), activity.camera);
        File photo = new File(dir, "P_42.jpg");
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(640, saved.getWidth());
        assertEquals(480, saved.getHeight());
        int stamped = 0; // the yellow caption over the blue photo, in the band of its two lines
        // Rows 380 to 479 hold the caption: drawn as BitmapLoader.loadWithCaption draws, a text
        // size of 640 / 30 ≈ 21.3 puts the baselines near 480 - 53.3 ≈ 427 and 427 + 25.6 ≈ 452.
        for (int y = 380; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // Blue has red near 0 and yellow has red 255, so red above 128 picks out caption
                // pixels despite JPEG blur.
                if (Color.red(saved.getPixel(x, y)) > 128) stamped++;
            }
        }
        assertTrue(stamped > 100);
        // After the shot the camera layout hides and the captioned photo is shown.
        assertEquals(View.GONE, activity.rlCamera.getVisibility());
        assertEquals(View.VISIBLE, activity.ivCaptureImage.getVisibility());
        assertNotNull(activity.ivCaptureImage.getDrawable());

        activity.btnImageOK.performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        CaptureData data = (CaptureData) shadow.getResultIntent().getSerializableExtra(CaptureData.class.getSimpleName());
        // The folder passed in has become the file's absolute path, and latLong is lat,lng without
        // a space.
        assertEquals(photo.getAbsolutePath(), data.getImagePath());
        assertEquals("P_42.jpg", data.getImageName());
        assertEquals("28.6,77.2", data.getLatLong());
        assertNotNull(data.getCapturedAt());
    }

    @Test
    public void submitWithoutPhotoCancels() {
        CaptureActivity activity = open(28.6, "x", true).get();
        // With no photo taken, OK cancels.
        activity.btnImageOK.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retakeReturnsOneAndReleasesCamera() {
        CaptureActivity activity = open(28.6, "x", true).get();
        assertNotNull(activity.camera);
        activity.btnOpenCamera.performClick();
        // Retake ends with result code 1 and drops the camera reference.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertNull(activity.camera);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backCancelsAndClearsTheFix() {
        CaptureActivity activity = open(28.6, "x", true).get();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Back also clears the static fix, so it cannot reach the next capture.
        assertNull(LocationHolder.location);
        assertTrue(activity.isFinishing());
    }
}
