// Stand-in for the Fabric kit base class (the crash-reporting service is not served here): a kit
// the app hands to Fabric.with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    private Context context;

    void initialize(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
