/*
 * Shows the logo zooming in and, after a delay, zooming out, then closes itself when the zoom-out
 * ends.
 */
package ie.valdenia.money;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import ie.valdenia.money.consumer.R;

public class SplashScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
          final ImageView logo = (ImageView) findViewById(R.id.logo);
           Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);

        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
        // Both animations start together in the set; the offset holds the zoom-out back 3000 ms
        // from the start of the set.
        fadeOutAnimation.setStartOffset(3000);
        // false lets each animation keep its own interpolator instead of sharing the set's.
        AnimationSet fullAnimation = new AnimationSet(false);
        fullAnimation.addAnimation(fadeInAnimation);
        fullAnimation.addAnimation(fadeOutAnimation);

        logo.setAnimation(fullAnimation);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logo.setVisibility(View.GONE);
                // Finishing here is the only way out, since back is swallowed below.
                SplashScreenActivity.this.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    /**
     * Left empty, so back cannot cut the splash short.
     */
    @Override
    public void onBackPressed() {

    }
}
