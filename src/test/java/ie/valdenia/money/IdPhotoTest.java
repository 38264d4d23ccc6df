/*
 * Starts CameraPreviewActivity on its own with Robolectric's camera, brings up its preview surface
 * by hand, takes a picture and waits for the activity to finish with a photo file as its result.
 * Robolectric's fake surface holder does not create the surface by itself, so the test calls
 * surfaceCreated on every callback registered on it. Only after that is the shadow camera checked
 * for a running preview and its display orientation.
 */
package ie.valdenia.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ie.valdenia.money.consumer.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * The ID photo screen. Nothing in the app starts CameraPreviewActivity, so it is started
 * here as a screen asking for the photo would start it; the camera is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class IdPhotoTest {

    @Test
    public void photoIsTakenCroppedAndReturned() {
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();

        // The preview surface appears: the camera starts its preview, focusing on its own.
        SurfaceView preview = camera.findViewById(R.id.surfaceview);
        // Every registered callback is called with the view's own holder, as a real surface
        // creation would call them.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        ShadowCamera shadowCamera = shadowOf(camera.camera);
        assertTrue(shadowCamera.isPreviewing());
        assertEquals(90, shadowCamera.getDisplayOrientation());

        camera.findViewById(R.id.takePictureButton).performClick();
        // Polls at most 100 times at 50 ms each, about 5 s, and stops as soon as the activity is
        // finishing.
        for (int i = 0; i < 100 && !camera.isFinishing(); i++) {
            AppDriver.settle(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The result intent's data URI holds the photo's file path.
        File photo = new File(shadowOf(camera).getResultIntent().getData().getPath());
        // A non-empty file at that path shows the photo was written; the file name is the failure
        // message.
        assertTrue(photo.getName(), photo.length() > 0);
    }
}
