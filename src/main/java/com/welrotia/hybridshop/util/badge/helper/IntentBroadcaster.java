package com.welrotia.hybridshop.util.badge.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.welrotia.hybridshop.util.badge.BadgeException;

import java.util.List;

public class IntentBroadcaster {

    /**
     * Sends the broadcast only where some receiver takes it, so that a launcher without one is
     * reported as unsupported.
     */
    public static void broadcast(Context context, Intent intent) throws BadgeException {
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            throw new BadgeException("No receiver takes " + intent.getAction());
        }
        context.sendBroadcast(intent);
    }
}
