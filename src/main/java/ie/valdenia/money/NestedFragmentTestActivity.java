/*
 * Hosts one HostFragment in the activity's content area. That fragment shows an empty layout and
 * passes every activity result it receives on to each fragment in its child fragment manager.
 */
package ie.valdenia.money;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ie.valdenia.money.consumer.R;

import java.util.List;

public class NestedFragmentTestActivity extends AppCompatActivity {

    private HostFragment fragment = new HostFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, fragment);
        transaction.commit();
    }

    public static class HostFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // forward results to the nested fragments
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if(fragments != null) {
                // Each child gets the same request code, result code and data. Each child must
                // therefore check requestCode itself to ignore results meant for a sibling.
                for(Fragment f : fragments) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_empty, container, false);
        }
    }

}
