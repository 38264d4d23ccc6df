/*
 * Initializes the core singleton with the received context, then passes each incoming intent to
 * it.
 */
package com.taltero.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * _RadarReceiver
 */
public final class _RadarReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RadarCore.getInstance().initialize(context, null);
        RadarCore.getInstance().handleIntent(intent);
    }
}
