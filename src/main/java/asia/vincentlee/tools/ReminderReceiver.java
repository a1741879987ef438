/*
 * Sends reminder broadcasts to ReminderController.onAlarm; any other broadcast delivered here
 * makes it restore all saved alarms.
 */
package asia.vincentlee.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("asia.vincentlee.tools.REMIND".equals(intent.getAction()))
            ReminderController.onAlarm(context, intent);
        else ReminderController.restore(context);
    }
}
