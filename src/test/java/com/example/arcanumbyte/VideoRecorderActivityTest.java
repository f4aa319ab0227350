/*
 * Covers recording and its lifecycle in VideoRecorderActivity, with the external camera app
 * simulated through Robolectric's package manager and the content resolver. Static helpers install
 * a fake camera, grant permissions, press Record, write VIDEO to the EXTRA_OUTPUT URI and deliver
 * the result, and EncryptionTest reuses them. The tests then check the permission request, the
 * missing-camera case, playback, cancellation, deletion of old files and survival across
 * recreation.
 */
package com.example.arcanumbyte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

/** Grabar, resultado de la captura, ver y limpieza; la cámara es otro programa, simulado aquí. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderActivityTest {

    /**
     * Fixed payload the fake camera writes; EncryptionTest compares its decrypted output against
     * it.
     */
    static final byte[] VIDEO = "bytes de un video de prueba".getBytes();
    /**
     * Order matters, because assertArrayEquals compares the requested array position by position.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private ActivityController<VideoRecorderActivity> controller;
    private VideoRecorderActivity activity;

    @Before
    public void setUp() {
        resetFileProviderCache();
        controller = Robolectric.buildActivity(VideoRecorderActivity.class).setup();
        activity = controller.get();
    }

    /** FileProvider guarda sus raíces en un caché estático; cada prueba tiene otro directorio de caché. */
    static void resetFileProviderCache() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static void installCameraApp() {
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.VideoCamera");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        // Implicit intents passed to startActivity match only filters that include
        // CATEGORY_DEFAULT, so without it the fake camera would not resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // addActivityIfNotPresent keeps repeated calls, such as two recordVideo calls in one test,
        // from registering the component twice.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    static IntentForResult pressRecord(Activity activity) {
        installCameraApp();
        // Granting both permissions before the click lets the activity skip the permission request
        // and start the camera right away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.findViewById(R.id.GRABAR).performClick();
        // Returns the started intent with its request code so a result can later be delivered to
        // it.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static File outputFile(Activity activity, Intent camera) {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the content URI back to a file by its last path segment, relying on the file
        // sitting directly in the activity's cache directory.
        return new File(activity.getCacheDir(), output.getLastPathSegment());
    }

    /** La cámara escribe VIDEO en EXTRA_OUTPUT. */
    static void cameraWritesVideo(Activity activity, Intent camera) throws Exception {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the content resolver goes via the FileProvider URI, as a real camera
        // with write access would.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(VIDEO);
        }
    }

    /** La cámara escribe VIDEO en EXTRA_OUTPUT y devuelve RESULT_OK. */
    static File recordVideo(Activity activity) throws Exception {
        Intent camera = pressRecord(activity).intent;
        cameraWritesVideo(activity, camera);
        // Robolectric matches this intent to the pending request and calls onActivityResult with
        // RESULT_OK.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        return outputFile(activity, camera);
    }

    @Test
    public void recordAsksForPermissionsThenStartsCameraWithCacheFile() {
        installCameraApp();
        activity.findViewById(R.id.GRABAR).performClick();
        // No permissions are granted here, so the click only requests them.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Clears the started activities so the following null check sees only what the permission
        // result starts.
        shadowOf(activity).clearNextStartedActivities();

        int denied = PackageManager.PERMISSION_DENIED;
        // 0 is PERMISSION_GRANTED; one denial out of two is enough to refuse and show the toast.
        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, denied});
        assertEquals("Permisos de Cámara y Audio son necesarios para grabar.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[]{0, 0});
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The write grant flag lets the camera app write through the URI.
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.example.arcanumbyte.fileprovider", output.getScheme() + "://" + output.getAuthority());
        File file = outputFile(activity, camera);
        // The output file must already exist before the camera runs.
        assertTrue(file.getName().matches("temp_video_camera_.*\\.mp4") && file.exists());
    }

    @Test
    public void recordWithoutCameraAppShowsToast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // installCameraApp is not called, so nothing handles ACTION_VIDEO_CAPTURE.
        activity.findViewById(R.id.GRABAR).performClick();
        assertEquals("No se encontró aplicación de cámara.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void capturedVideoPlaysAndViewButtonPlaysItAgain() throws Exception {
        // The leading slash makes endsWith match the whole last path segment, not the tail of a
        // longer name.
        String uri = "/" + recordVideo(activity).getName();
        VideoView video = activity.findViewById(R.id.video_playback);
        ShadowVideoView shadowVideo = shadowOf(video);

        assertEquals("Video capturado y asegurado en caché privada.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.Encrypt).isEnabled() && activity.findViewById(R.id.VERVIDEO).isEnabled());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_preview_placeholder).getVisibility());
        assertTrue(shadowVideo.getVideoURIString().endsWith(uri));
        // START shows that playback began right after the result, without pressing the view
        // button.
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        video.stopPlayback();
        // Setting the media controller to null through reflection makes the later non-null check
        // prove that the view button attaches one again.
        ReflectionHelpers.setField(video, "mMediaController", null);
        activity.findViewById(R.id.VERVIDEO).performClick();
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        assertTrue(shadowVideo.getVideoURIString().endsWith(uri));
        assertNotNull(ReflectionHelpers.getField(video, "mMediaController"));
    }

    @Test
    public void canceledCaptureDeletesFileAndKeepsButtonsDisabled() {
        Intent camera = pressRecord(activity).intent;
        // A cancelled capture must delete the file created for the camera.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);

        assertFalse(outputFile(activity, camera).exists());
        assertFalse(activity.findViewById(R.id.Encrypt).isEnabled() || activity.findViewById(R.id.VERVIDEO).isEnabled());
    }

    @Test
    public void newRecordingAndDestroyDeleteTheCameraFile() throws Exception {
        File first = recordVideo(activity);
        File second = recordVideo(activity);
        // Each new recording deletes the previous camera file, so only the latest survives.
        assertFalse(first.exists());
        assertTrue(second.exists());

        // finish() comes before the lifecycle is driven to destroy, so isFinishing() is true
        // during destruction rather than it looking like a recreation.
        activity.finish();
        controller.pause().stop().destroy();
        assertFalse(second.exists());
    }

    @Test
    public void recreationKeepsRecordingInProgressAndCapturedVideo() throws Exception {
        Intent camera = pressRecord(activity).intent;
        cameraWritesVideo(activity, camera);
        // Recreating between starting the camera and receiving its result checks that the new
        // instance still accepts the pending capture.
        activity = controller.recreate().get();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Video capturado y asegurado en caché privada.", ShadowToast.getTextOfLatestToast());

        // A second recreation after capture must keep both the file and the enabled Encrypt
        // button.
        activity = controller.recreate().get();
        assertTrue(outputFile(activity, camera).exists() && activity.findViewById(R.id.Encrypt).isEnabled());
    }
}
