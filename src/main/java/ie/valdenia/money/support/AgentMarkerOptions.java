/*
 * Plugs into the Mapbox marker-view builder. getThis lets the inherited setters return this
 * subtype so calls can be chained. getMarker builds a new PulsingMarkerView from these options
 * every time it is called.
 */
package ie.valdenia.money.support;

import com.mapbox.mapboxsdk.annotations.BaseMarkerViewOptions;

import ie.valdenia.money.adapter.PulsingMarkerViewAdapter;

/**
 * Options for the pulsing marker that shows the user's own position on the agent maps. The marker
 * it builds is drawn by PulsingMarkerViewAdapter.
 */
public class AgentMarkerOptions extends BaseMarkerViewOptions<PulsingMarkerViewAdapter.PulsingMarkerView, AgentMarkerOptions> {

    @Override
    public AgentMarkerOptions getThis() {
        return this;
    }

    @Override
    public PulsingMarkerViewAdapter.PulsingMarkerView getMarker() {
        return new PulsingMarkerViewAdapter.PulsingMarkerView(this);
    }
}
