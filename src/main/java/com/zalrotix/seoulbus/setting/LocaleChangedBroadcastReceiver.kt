/*
 * Calls NotificationHelper.createChannels only for ACTION_LOCALE_CHANGED broadcasts; any other or
 * null intent is ignored.
 */
package com.zalrotix.seoulbus.setting

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import util.NotificationHelper

class LocaleChangedBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_LOCALE_CHANGED) {
            NotificationHelper.createChannels()
        }
    }
}
