package ie.valdenia.money.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ie.valdenia.money.consumer.R;

/**
 * A view for a process of multiple steps which allows the user to see how far along in the process they are.
 */
public class SixStepsView extends FrameLayout {

    private LinearLayout dotsLayout;
    private RelativeLayout labelsLayout;

    private OnStepChangeListener stepChangeListener;

    public SixStepsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bindViews();
    }

    /**
     * Reference views.
     */
    private void bindViews() {
        // Inflate the layout and add it to the FrameLayout
        inflate(getContext(), R.layout.six_steps_view, this);

        dotsLayout = findView(R.id.layout);
        labelsLayout = findView(R.id.txt_steps_layout);
    }

    /**
     * Generic lookup, so callers get the view type without a cast.
     */
    protected <T extends View> T findView(int id) {
        return super.findViewById(id);
    }

    public void setOnStepChangeListener(OnStepChangeListener listener) {
        stepChangeListener = listener;
    }

    /**
     * Set this view to a given step in the process
     * @param step the current step in the process
     */
    public void setStep(int step) {
        // Listeners hear every step, including ones above 6 that change nothing on screen.
        if (stepChangeListener != null) {
            stepChangeListener.onStepChanged(step);
        }

        if (step <= 6) {
            // Fill the dots up to the current step
            for (int i = 0, completedDots = step; i < dotsLayout.getChildCount(); i++) {
                // Only CircleImageView children count as dots, so other children between them are
                // skipped. Example: step 3 fills the first three dots and stops.
                if (dotsLayout.getChildAt(i) instanceof CircleImageView) {
                    ((CircleImageView) dotsLayout.getChildAt(i)).setImageResource(R.drawable.profile_step_dot);
                    if (--completedDots == 0) {
                        break;
                    }
                }
            }

            // Hide all labels, then show the current one
            for (int i = 0; i < labelsLayout.getChildCount(); i++) {
                labelsLayout.getChildAt(i).setVisibility(INVISIBLE);
            }
            // Step 1 shows label index 0. A step beyond the label count leaves all labels hidden.
            if (step <= labelsLayout.getChildCount()) {
                // steps start at 1
                labelsLayout.getChildAt(step - 1).setVisibility(VISIBLE);
            }
        }
    }

    public interface OnStepChangeListener {

        void onStepChanged(int step);

    }
}
