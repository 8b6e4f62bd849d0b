/*
 * Handles two kinds of broadcast. The download notification button flips one stored download's
 * state and starts Service_Downloads when that entry becomes running and no download is running
 * yet. Any other action counts as a connectivity change that makes the browser show its current
 * tab again. Download state goes through y's load, change and save cycle, so the whole list is
 * read and written back.
 */
package com.CynoTo.XPBrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import b.r.y;

import app.data.Download;

import java.util.ArrayList;

/**
 * The download notification's button toggles the entry at "position" between running (1) and
 * paused (2); a failed one (3) runs again. Any other action is a connectivity change.
 */
public class Broadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.CynoTo.XPBrowser.ACTION_DOWNLOAD_NOTIFICATION_BUTTON".equals(intent.getAction())) {
            // The cast picks the list overload of y.a; null makes it read the stored downloads.
            ArrayList<Download> downloads = y.a(context, (ArrayList<Download>) null);
            // The index comes from the notification's intent and addresses the list just read.
            int position = intent.getIntExtra("position", -1);
            downloads.get(position).state = downloads.get(position).state == 1 ? 2 : 1;
            // The change is saved before the service is started, so the new state is already in
            // storage.
            y.a(context, downloads);
            if (downloads.get(position).state == 1 && !Service_Downloads.downloadRunning) {
                // From Android O a service started from the background must be started as a
                // foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(new Intent(context, Service_Downloads.class));
                else
                    context.startService(new Intent(context, Service_Downloads.class));
            }
        } else checkConnection(context);
    }

    /**
     * Shows the browser's current tab again once the network is up, so a tab on the error page
     * reloads its page.
     */
    public static void checkConnection(Context context) {
        // Acts only when the receiver's context is the Screen_Browser itself; with any other
        // context, such as one given to a receiver declared in the manifest, nothing happens.
        if (y.b(context) && context instanceof Screen_Browser) ((Screen_Browser) context).showTab(Screen_Browser.currentTab);
    }
}
