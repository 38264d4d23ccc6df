/*
 * Supplies the view drawn for each pulsing marker on a Mapbox map by inflating the
 * pulsing_marker_view layout. PulsingMarkerView only forwards its options to MarkerView, giving
 * the adapter its own marker type to bind to.
 */
package ie.valdenia.money.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import ie.valdenia.money.consumer.R;

public class PulsingMarkerViewAdapter extends MapboxMap.MarkerViewAdapter<PulsingMarkerViewAdapter.PulsingMarkerView> {

    private LayoutInflater inflater;

    public PulsingMarkerViewAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
    }

    public static class PulsingMarkerView extends MarkerView {

        public PulsingMarkerView(BaseMarkerViewOptions baseMarkerViewOptions) {
            super(baseMarkerViewOptions);
        }
    }

    @Override
    public View getView(PulsingMarkerView marker, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled view is returned as is; no marker data is bound, so every marker shows the
        // same layout.
        if (view == null) {
            view = inflater.inflate(R.layout.pulsing_marker_view, parent, false);
        }
        return view;
    }
}
