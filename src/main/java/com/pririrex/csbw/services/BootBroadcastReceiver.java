/*
 * Starts or stops the periodic weather updater on each broadcast it receives, using
 * Utils.shouldStartWeatherUpdater to decide which, so the updater's state is set again after the
 * broadcast.
 */
package com.pririrex.csbw.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririrex.csbw.classes.Utils;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.shouldStartWeatherUpdater(context)) {
            Utils.startWeatherUpdate(context);
        } else {
            Utils.stopWeatherUpdate(context);
        }
    }
}
