/*
 * Shows a static pitch screen. It inflates the layout, loads a drawable into the model image with
 * Picasso, and sets up a parallax background whose sensor listening is switched on in onResume and
 * off in onPause.
 */
package ie.valdenia.money.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nvanbenschoten.motion.ParallaxImageView;
import com.squareup.picasso.Picasso;

import ie.valdenia.money.consumer.R;

public class ElevatorPitchFragment2 extends BaseFragment {

    private ParallaxImageView parallaxView;

    public static ElevatorPitchFragment2 newInstance() {
        return new ElevatorPitchFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_elevator_pitch_4, container, false);

        ImageView img = (ImageView) mainView.findViewById(R.id.img_model);
        Picasso.with(getContext())
                .load(R.drawable.shopping)
                .into(img);

        parallaxView = (ParallaxImageView) mainView.findViewById(R.id.background);
        // parallaxView is assigned here and used later by onPause and onResume, so those callbacks
        // rely on onCreateView having run first.
        parallaxView.setParallaxIntensity(1.1f);

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
        parallaxView.unregisterSensorManager();
    }

    @Override
    public void onResume() {
        super.onResume();
        parallaxView.registerSensorManager();
    }
}
