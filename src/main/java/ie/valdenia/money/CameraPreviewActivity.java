/*
 * Shows a full-screen camera preview under a darkened overlay with a clear centered window, then
 * saves, rotates and crops each photo to the same proportions and returns its path to the calling
 * activity. Both SurfaceViews report to this activity. Creating the overlay computes and draws the
 * crop window, and creating the preview opens the camera, picks a picture size and starts the
 * preview. A touch on the overlay triggers autofocus. A capture disables the button and hands the
 * JPEG bytes to a background task, which writes, rotates, crops and rewrites one file, then
 * releases the camera and finishes with RESULT_OK carrying the path, or RESULT_CANCELED.
 */
package ie.valdenia.money;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import ie.valdenia.money.consumer.R;
import ie.valdenia.money.view.ProgressDialogHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPreviewActivity extends BaseActivity implements
        SurfaceHolder.Callback, View.OnTouchListener {
    /**
     * Null until startCamera opens it and again after stopCamera releases it; onTouch checks for
     * null before focusing.
     */
    Camera camera;
    SurfaceView previewSurface;
    SurfaceView overlaySurface;
    SurfaceHolder previewHolder;
    SurfaceHolder overlayHolder;
    Camera.PictureCallback pictureCallback;
    /**
     * True only between a successful startPreview and stopCamera; startCamera does nothing while
     * it is true and stopCamera releases only while it is true.
     */
    boolean previewing = false;
    private Button captureButton;
    private ProgressDialog progressDialog;
    /**
     * Crop rectangle in pixels: first set from the overlay size by setupCropArea, then overwritten
     * from the captured bitmap's size by PictureSaveTask.
     */
    private int cropLeft;
    private int cropTop;
    private int cropRight;
    private int cropBottom;
    private int cropWidth;
    private int cropHeight;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set once the camera reports auto focus support and never cleared; it gates both the first
     * focus and touch-triggered focus.
     */
    private boolean autoFocusEnabled = false;

    /**
     * Matrix rotation about the origin; createBitmap shifts the rotated result back to start at
     * 0,0, so 90 or 270 degrees swaps the sides, e.g. 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        int w = source.getWidth();
        int h = source.getHeight();

        Matrix matrix = new Matrix();
        matrix.setRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
    }

    /**
     * Draw a transparent rectangle on the screen, basically cropping what
     * is shown in the camera preview to only show what we want cropped
     * down. As an argument this method takes the top left, right, bottom
     * corner coordinates of the rectangle to be left transparent.
     */
    private void drawCropOverlay(float left, float top, float right, float bottom) {
        Canvas overlayCanvas;

        // Runs from surfaceCreated for the overlay, so the surface exists; the whole canvas is
        // redrawn on each call.
        overlayCanvas = overlayHolder.lockCanvas();

        // Clear the canvas
        overlayCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        // Create the rectangle
        paint = new Paint();
        // Black at alpha 0xcc, about 80% opaque; this replaces the anti-aliased field paint.
        paint.setColor(0xcc000000);

        // Create a paint for the transparent area
        Paint p = new Paint();
        p.setColor(getResources().getColor(android.R.color.transparent));
        // With CLEAR the rectangle wipes pixels to fully transparent instead of painting over
        // them, so the preview beneath shows through and the colour is ignored.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Draw rectangle the size of the overlay, then draw the visible
        // window within that rectangle (paint with a transparent paint)
        overlayCanvas.drawRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight(), paint);
        // The order matters: the dark cover is drawn first and the window cut out of it second,
        // and the reverse would cover the window.
        overlayCanvas.drawRect(left, top, right, bottom, p);

        overlayHolder.unlockCanvasAndPost(overlayCanvas);
    }

    /**
     * Returns a path in a subfolder of the shared Pictures directory, creating the folder if
     * needed, and returns null only when it is missing and can't be made. The same name gives the
     * same file, so each save overwrites the last.
     */
    private static File getPictureFile(String fileName) {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ie.valdenia.money");

        if (!storageDir.exists() && !storageDir.mkdirs()) {
            return null;
        }
        return new File(storageDir.getPath() + File.separator + fileName);
    }

    /**
     * Runs when the preview surface is created; if the overlay has no height yet,
     * findPictureSizeIndex finds nothing fitting and falls back to index 0.
     */
    private void startCamera() {
        if (!previewing) {
            camera = Camera.open();
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    List<Camera.Size> images = parameters.getSupportedPictureSizes();

                    // The overlay's height is the limit, e.g. a 1920 high overlay with listed
                    // heights 3000, 1800 and 1080 gives index 1.
                    int index = findPictureSizeIndex(images, overlaySurface.getHeight());

                    parameters.setPictureSize(images.get(index).width, images.get(index).height);

                    if (parameters.getSupportedFocusModes().contains(
                            Camera.Parameters.FOCUS_MODE_AUTO)) {
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                        // setParameters is called only inside this branch, so the picture size
                        // above is applied together with auto focus mode.
                        camera.setParameters(parameters);

                        autoFocusEnabled = true;
                        Toast.makeText(this, R.string.touch_screen_to_focus, Toast.LENGTH_SHORT).show();
                    }

                    camera.setPreviewDisplay(previewHolder);
                    // This turns only the preview for portrait; the saved JPEG is not rotated,
                    // which is why the save task rotates it from its EXIF tag.
                    camera.setDisplayOrientation(90);
                    camera.startPreview();

                    if (autoFocusEnabled) {
                        // First focus with no callback, so its result is ignored.
                        camera.autoFocus(null);
                    }
                    previewing = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from onStop, surfaceDestroyed and returnResult; later calls find camera null and do
     * nothing, and the null makes onTouch ignore further touches.
     */
    private void stopCamera() {
        if (camera != null) {
            if (previewing) {
                camera.stopPreview();
                camera.release();
                camera = null;

                previewing = false;
            }
        }
    }

    /**
     * Picks a picture size whose height fits within the given height.
     *
     * @return index of the first fitting size; on a Redmi 6A the scan goes on
     * while the fitting heights keep growing
     */
    public int findPictureSizeIndex(List<Camera.Size> images, int maxFileSize) {
        // Other models return the first fitting index. On a Redmi 6A, heights 720, 1080, 960 with
        // a limit of 1200 record 720, then 1080, and 960 returns index 2. If nothing fits, the
        // result is 0.
        int index = 0;
        int mFileSize = 0;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).height <= maxFileSize) {
                if (!Build.MODEL.equals("Redmi 6A") || mFileSize >= images.get(i).height) {
                    return i;
                }
                mFileSize = images.get(i).height;
                index = i;
            }
        }
        return index;
    }

    public void captureImage(View v) throws IOException {
        // The button is never re-enabled, since saving ends by finishing the activity; this keeps
        // a second takePicture from starting.
        captureButton.setEnabled(false);
        camera.takePicture(null, null, pictureCallback);
    }

    /**
     * Setup the crop area that is transparent, these values are used
     * again when cropping the actual image.
     */
    public void setupCropArea() {

        final int w = overlaySurface.getWidth();
        final int h = overlaySurface.getHeight();
        // Example overlay 1080x1920: cropWidth 972 and cropHeight 768 around center (540,960) give
        // left 54, top 576, right 1026 and bottom 1344; halving odd sizes truncates, so right
        // minus left can be one short.
        Point center = new Point(w / 2, h / 2);

        // The rectangle covers 90% of the width and 40% of the height
        cropWidth = overlaySurface.getWidth() - Math.round(overlaySurface.getWidth() * 0.1f);
        cropHeight = overlaySurface.getHeight() - Math.round(overlaySurface.getHeight() * 0.6f);

        cropLeft = center.x - (cropWidth / 2);
        cropTop = center.y - (cropHeight / 2);
        cropRight = center.x + (cropWidth / 2);
        cropBottom = center.y + (cropHeight / 2);

        drawCropOverlay(cropLeft, cropTop, cropRight, cropBottom);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_preview);

        captureButton = (Button) findViewById(R.id.takePictureButton);

        previewSurface = (SurfaceView) findViewById(R.id.surfaceview);

        previewHolder = previewSurface.getHolder();
        previewHolder.addCallback(this);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        overlaySurface = (SurfaceView) findViewById(R.id.transparentSurfaceview);

        overlaySurface.setOnTouchListener(this);

        overlayHolder = overlaySurface.getHolder();
        // TRANSPARENT lets the cleared window show the preview, and setZOrderOnTop keeps the
        // overlay surface above the preview surface.
        overlayHolder.setFormat(PixelFormat.TRANSPARENT);
        // Both holders register this activity, so surfaceCreated tells them apart by holder.
        overlayHolder.addCallback(this);
        overlayHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        overlaySurface.setZOrderOnTop(true);

        pictureCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The bytes are wrapped in an array so they travel as execute's single varargs
                // parameter to doInBackground.
                new PictureSaveTask().execute(new byte[][]{data});
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // onStart does not reopen the camera; it starts again only when the preview surface is
        // created again.
        super.onStop();
        // Stop camera preview and release Camera object
        stopCamera();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Check if we have a camera object, if not, break because we have nothing to do
        // with the touch
        if (camera == null) {
            // Touches are always consumed, including while there is no camera.
            return true;
        }

        if (autoFocusEnabled) {
            try {
                // Every touch starts a new focus pass; any exception it throws is logged and
                // ignored.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean b, Camera camera) {
                        Log.i("CameraPreviewActivity", "Focusing");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the overlay was created, setup the crop area
        if (holder == overlayHolder) {
            setupCropArea();
        } else {
            startCamera();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Destroying either surface stops the camera.
        stopCamera();
    }

    /**
     * Async task for cropping the image and saving it after
     * it has been taken. Handles returning the required values,
     * ie. file path to the image caller activity wants.
     */
    private class PictureSaveTask extends AsyncTask {
        /**
         * Runs on the worker thread; any IOException yields null, which returnResult turns into
         * RESULT_CANCELED.
         */
        protected Uri saveCroppedPicture(byte[]... bytes) {
            FileOutputStream out = null;
            try {
                File outFile = getPictureFile("IMG_CROPPED_NATIONALID_TEMP.jpg");
                if (outFile == null) {
                    return null;
                }

                byte[] data = bytes[0];
                out = new FileOutputStream(outFile);
                // The raw JPEG is written first because ExifInterface reads orientation from a
                // file, and the decoded bitmap carries no rotation.
                out.write(data);
                out.close();
                Bitmap capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                ExifInterface exif = new ExifInterface(outFile.toString());
                String orientation = String.valueOf(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

                // Orientation is compared as text. 6 turns 90, 8 turns 270 and 3 turns 180; 0, the
                // default for a missing tag, also turns 90, and any other value leaves the bitmap
                // as is.
                if (orientation.equalsIgnoreCase("6")) {
                    capturedBitmap = rotateBitmap(capturedBitmap, 90);
                } else if (orientation.equalsIgnoreCase("8")) {
                    capturedBitmap = rotateBitmap(capturedBitmap, 270);
                } else if (orientation.equalsIgnoreCase("3")) {
                    capturedBitmap = rotateBitmap(capturedBitmap, 180);
                } else if (orientation.equalsIgnoreCase("0")) {
                    capturedBitmap = rotateBitmap(capturedBitmap, 90);
                }

                // Example after rotation to 3000x4000: cropWidth 2700 and cropHeight 1600 around
                // center (1500,2000) give left 150 and top 1200. These writes overwrite the
                // activity's crop fields from the worker thread.
                final int w = capturedBitmap.getWidth();
                final int h = capturedBitmap.getHeight();
                Point center = new Point(w / 2, h / 2);

                // The crop covers 90% of the width and 40% of the height
                cropWidth = capturedBitmap.getWidth() - Math.round(capturedBitmap.getWidth() * 0.1f);
                cropHeight = capturedBitmap.getHeight() - Math.round(capturedBitmap.getHeight() * 0.6f);
                cropLeft = center.x - (cropWidth / 2);
                cropTop = center.y - (cropHeight / 2);

                Bitmap croppedBitmap = Bitmap.createBitmap(capturedBitmap, cropLeft, cropTop, cropWidth, cropHeight);
                // The cropped JPEG, at quality 100, replaces the raw capture in the same file.
                out = new FileOutputStream(outFile);
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();

                // Parsing a plain path gives a Uri with no scheme.
                return Uri.parse(outFile.getPath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // out may already be closed here; closing a FileOutputStream a second time does
                // nothing.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the main thread: it dismisses the dialog, releases the camera, then finishes
         * with the Uri as data or with RESULT_CANCELED and an empty Intent.
         */
        protected void returnResult(Uri fileUri) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            stopCamera();

            Intent data = new Intent();
            int result;
            if (fileUri != null) {
                data.setData(fileUri);
                result = Activity.RESULT_OK;
            } else {
                result = Activity.RESULT_CANCELED;
            }

            setResult(result, data);
            finish();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast holds because the byte[][] given to execute is passed through as this very
            // Object[] array.
            return saveCroppedPicture((byte[][]) objects);
        }

        @Override
        protected void onPostExecute(Object uri) {
            returnResult((Uri) uri);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is kept in a field so returnResult can dismiss it once saving ends.
            progressDialog = ProgressDialogHelper.showProgress(
                    CameraPreviewActivity.this,
                    "",
                    getString(R.string.app_loading),
                    true
            );
        }
    }
}
