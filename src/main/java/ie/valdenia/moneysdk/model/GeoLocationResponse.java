/*
 * Maps a JSON object holding an "agents" list of GeoLocation records and a "count".
 */
package ie.valdenia.moneysdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GeoLocationResponse {
	@SerializedName("agents")
	private List<GeoLocation> mAgents;
	@SerializedName("count")
	private int               mCount;

	public List<GeoLocation> getAgents() {
		// Creates and stores an empty list when "agents" was absent, so callers never get null and
		// later calls return the same mutable list.
		if (mAgents == null)
			mAgents = new ArrayList<GeoLocation>();
		return mAgents;
	}

	public int getCount() {
		return mCount;
	}
}
