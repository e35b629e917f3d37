/*
 * Forwards the player stop and play broadcasts to StreamService as service commands with the
 * matching ACTION_PLAYER_* action, then records a "pause" or "play" streaming event with the
 * source "lock screen". Broadcasts with any other action do nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.kicks105.BROADCAST_PLAYER_STOP")) {
                Intent intent_service = new Intent(context, StreamService.class);
                intent_service.setAction("com.quarotor.kicks105.ACTION_PLAYER_STOP");
                // startForegroundService lets the command start the service even while the app is
                // in the background. The started service must then promote itself to the
                // foreground within the platform's time limit.
                ContextCompat.startForegroundService(context, intent_service);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.kicks105.BROADCAST_PLAYER_PLAY")) {
                Intent intent_service = new Intent(context, StreamService.class);
                intent_service.setAction("com.quarotor.kicks105.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, intent_service);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }

}
