/*
 * Covers the whole view with the qr_decoder_mask color except the rectangle supplied by a
 * ScanFrame, leaving that window clear over the camera preview.
 */
package ie.valdenia.moneysdk.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import ie.valdenia.moneysdk.R;

public class QRMaskView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ScanFrame frame;

    public QRMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.qr_decoder_mask));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setQRCodeDecoder supplies a frame.
        if (frame == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The four bands tile the area around the frame. The +1 offsets start the right and bottom
        // bands one pixel past the frame's right and bottom coordinates, so those edge pixels stay
        // uncovered.
        Rect rect = frame.getFramingRect();

        // Draw the top edge
        canvas.drawRect(0, 0, width, rect.top, paint);

        // Draw the left edge
        canvas.drawRect(0, rect.top, rect.left, rect.bottom + 1, paint);

        // Draw the right edge
        canvas.drawRect(rect.right + 1, rect.top, width, rect.bottom + 1, paint);

        // Draw the bottom edge
        canvas.drawRect(0, rect.bottom + 1, width, height, paint);
    }

    public void setQRCodeDecoder(ScanFrame frame) {
        this.frame = frame;
    }


}
