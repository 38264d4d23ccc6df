// Stand-in for Fabric (the crash-reporting service is not served here): only the members the app
// calls. The kits are started once; nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            for (Kit kit : kits) {
                kit.initialize(app);
            }
            singleton = new Fabric();
        }
        return singleton;
    }
}
