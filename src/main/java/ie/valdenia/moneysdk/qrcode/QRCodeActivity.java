/*
 * Shows a full-screen camera scanner limited to QR codes and returns the first decoded text to the
 * caller as the qrResult extra with RESULT_OK. onStart requests the camera permission, or starts
 * scanning if it is already granted. startScanner configures and opens the camera, and onPause
 * closes it. The cameraStarted flag keeps onResume from opening the camera a second time after
 * onStart has already done so.
 */
package ie.valdenia.moneysdk.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    private boolean cameraStarted;

    @Override
    public void handleResult(final Result rawResult) {

        Log.v("ZxingQR", rawResult.getText());

        returnResult(rawResult.getText());
    }

    /**
     * Finishing right after setResult ends scanning after a single hit, and the calling activity
     * reads the text from the qrResult extra.
     */
    public void returnResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("qrResult", result);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
        // Clearing the flag lets onResume restart the camera when the activity comes back to the
        // foreground.
        cameraStarted = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches the camera request made in onStart. On denial or cancellation
            // the activity finishes without setting a result, which the caller receives as
            // RESULT_CANCELED.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanner();
                } else {
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the start when onStart already opened the camera in this cycle.
        if (!cameraStarted && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanner();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            startScanner();
        }
    }

    private void startScanner() {
        // Limiting formats to QR_CODE keeps the decoder from reporting other barcode types.
        ArrayList<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(formats);
        scannerView.setAutoFocus(true);
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        cameraStarted = true;
    }
}
