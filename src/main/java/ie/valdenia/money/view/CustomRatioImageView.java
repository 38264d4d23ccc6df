/*
 * Image view that makes its height equal to the width it is offered, giving a square.
 */
package ie.valdenia.money.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CustomRatioImageView extends ImageView {

    public CustomRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored; a width of 300 px gives 300 px of height.
        int height = (int) (width * 1.0);
        setMeasuredDimension(width, height);
    }
}
