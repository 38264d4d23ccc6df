/*
 * Computes and caches a centered scanning rectangle covering three quarters of the given size in
 * each dimension, with no side smaller than 240 pixels.
 */
package ie.valdenia.moneysdk.qrcode;

import android.graphics.Point;
import android.graphics.Rect;

public class ScanFrame {

    private Point size;

    private Rect framingRect;

    public ScanFrame(Point size) {
        this.size = size;
    }

    public Rect getFramingRect() {
        // For a 1080 by 1920 size the frame is 810 by 1440 at left 135 and top 240. The result is
        // computed once and reused, so later changes to the Point are ignored.
        if (framingRect == null) {
            int width = size.x;
            int height = size.y;

            int minFrame = 240;
            int frameWidth = width * 3 / 4;
            if (frameWidth < minFrame) {
                frameWidth = minFrame;
            }
            int frameHeight = height * 3 / 4;
            if (frameHeight < minFrame) {
                frameHeight = minFrame;
            }
            int left = (width - frameWidth) / 2;
            int top = (height - frameHeight) / 2;
            framingRect = new Rect(left, top, left + frameWidth, top + frameHeight);
        }
        return framingRect;
    }


}
