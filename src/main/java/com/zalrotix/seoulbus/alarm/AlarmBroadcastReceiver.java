/*
 * Turns off a running boarding or alighting alarm when it receives one of two broadcast actions,
 * by stopping that alarm's service. It then confirms the change with a toast and an accessibility
 * announcement.
 */
package com.zalrotix.seoulbus.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalrotix.seoulbus.R;
import com.zalrotix.seoulbus.alarm.getoff.GetOffAlarmService;
import com.zalrotix.seoulbus.alarm.geton.GetOnAlarmService;
import com.zalrotix.seoulbus.common.MessageUtil;

import util.ResourceUtils;
import util.ToastUtils;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // TextUtils.equals accepts a null action, so an intent without one falls through and does
        // nothing, as does any other action.
        if (TextUtils.equals(action, "com.zalrotix.seoulbus.DISABLE_GET_ON_ALARM")) {

            // Each branch stops only its own service, so the other alarm keeps running.
            context.stopService(new Intent(context, GetOnAlarmService.class));
            ToastUtils.show(R.string.get_on_alarm_unset_message);
            MessageUtil.announce(ResourceUtils.getString(R.string.vs_get_on_alarm_unset));

        } else if (TextUtils.equals(action, "com.zalrotix.seoulbus.DISABLE_GET_OFF_ALARM")) {
            context.stopService(new Intent(context, GetOffAlarmService.class));
            ToastUtils.show(R.string.get_off_alarm_unset_message);
            MessageUtil.announce(ResourceUtils.getString(R.string.vs_get_off_alarm_unset));
        }
    }
}
