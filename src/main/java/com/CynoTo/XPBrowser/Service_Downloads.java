/*
 * Runs queued downloads on a background thread, reading the queue from the "DOWNLOADS" shared
 * preferences, where "size" holds the entry count and each index has url, path, state, length and
 * idNotification keys. onStartCommand starts a worker only while downloadRunning is false. The
 * worker walks the entries and resumes each active one with an HTTP Range request, either
 * appending to the file or restarting it. It shows progress, pause, error or done through a custom
 * RemoteViews notification. It rescans until no entry is active or revivable, then removes
 * notification 1 and stops the service; onDestroy clears downloadRunning, which ends every loop at
 * its next check.
 */
package com.CynoTo.XPBrowser;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import androidx.core.app.NotificationCompat;
import b.r.y;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A started, unbound service whose worker state lives in static fields, so the fields outlive any
 * one instance.
 */
public class Service_Downloads extends Service {

    /**
     * Set before the worker starts and cleared in onDestroy; every loop in the worker tests it.
     * The worker never clears it itself: it ends with stopSelf, which leads to onDestroy.
     */
    public static boolean downloadRunning = false;
    /**
     * Bytes written during the last progress window of just over one second, so roughly bytes per
     * second; onDestroy resets it to 0.
     */
    public static int downloadSpeed = 0;
    /**
     * The entry the worker is on; it also serves as the PendingIntent request code and the
     * "position" extra of each entry's notification button.
     */
    public static int downloadIndex = 0;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // A start command that arrives while a worker runs only returns START_STICKY. The running
        // worker still reaches new entries, because it rereads "size" and every state from
        // preferences on each pass.
        if (!downloadRunning) {
            downloadRunning = true;
            // Only from O does the service go foreground. Its placeholder uses id 1, the same id
            // the progress notification later posts under, so the progress notification replaces
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new android.app.NotificationChannel("Downloading file", "Downloading file", NotificationManager.IMPORTANCE_LOW));
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Downloading file");
                builder.setSmallIcon(R.drawable.icon);
                builder.setContentTitle("Downloading file");
                builder.setContentText("...");
                builder.setWhen(System.currentTimeMillis());
                builder.setShowWhen(true);
                builder.setOngoing(true);
                startForeground(1, builder.build());
            }
            new Thread() {
                @Override
                public void run() {
                    // The worker reads everything from this file on each check, so changes written
                    // elsewhere take effect at the next read.
                    SharedPreferences sharedPreferences = getSharedPreferences("DOWNLOADS", MODE_PRIVATE);
                    boolean downloadFinished = false;
                    while (downloadRunning && !downloadFinished) {
                        // The pass counts as final unless the rescan after the index loop finds an
                        // entry still active or revived.
                        downloadFinished = true;
                        downloadIndex = 0;
                        // "size" is read again on every step, so entries appended during a pass
                        // are reached in the same pass.
                        while (downloadRunning && downloadIndex < sharedPreferences.getInt("size", 0)) {
                            // States: 1 = active, 3 = failed, 4 = finished; entries in state 2 or 4 are skipped
                            if (!(sharedPreferences.getInt("state" + downloadIndex, 0) == 4 || sharedPreferences.getInt("state" + downloadIndex, 0) == 2)) {
                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                NotificationCompat.Builder builder;
                                // The channel id exists only from O; older versions build without
                                // one.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    builder = new NotificationCompat.Builder(Service_Downloads.this, "Downloading file");
                                } else {
                                    builder = new NotificationCompat.Builder(Service_Downloads.this, null);
                                }
                                // The file length read from here is what the Range header and the
                                // percentages are based on, so the path must stay the same between
                                // resumes.
                                File file = new File(sharedPreferences.getString("path" + downloadIndex, ""));
                                RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_download);
                                // Only active entries download; a failed entry (state 3) skips
                                // straight to the recovery check further down.
                                if (sharedPreferences.getInt("state" + downloadIndex, 0) == 1) {
                                    if (mNotificationManager != null) {
                                        // Clears this entry's own pause, error or done
                                        // notification, since progress is shown under id 1
                                        // instead.
                                        mNotificationManager.cancel(sharedPreferences.getInt("idNotification" + downloadIndex, 10));
                                    }
                                    remoteViews.setTextViewText(R.id.notification_download_tv_filename, file.getName());
                                    remoteViews.setTextViewText(R.id.notification_download_tv_info, "...");
                                    remoteViews.setProgressBar(R.id.notification_download_pb_in_process, 100, 0, true);
                                    remoteViews.setInt(R.id.notification_download_iv_background, "setBackgroundColor", Color.parseColor("#002200"));
                                    remoteViews.setInt(R.id.notification_download_iv_logo, "setColorFilter", Color.GREEN);
                                    remoteViews.setViewVisibility(R.id.notification_download_pb_in_process, View.VISIBLE);
                                    remoteViews.setViewVisibility(R.id.notification_download_pb_error, View.GONE);
                                    remoteViews.setViewVisibility(R.id.notification_download_pb_pause, View.GONE);
                                    remoteViews.setInt(R.id.notification_download_iv_button, "setColorFilter", Color.GREEN);
                                    remoteViews.setImageViewResource(R.id.notification_download_iv_button, R.drawable.ic_pause);
                                    Intent intent = new Intent(Service_Downloads.this, Broadcast.class);
                                    intent.setAction("com.CynoTo.XPBrowser.ACTION_DOWNLOAD_NOTIFICATION_BUTTON");
                                    intent.putExtra("position", downloadIndex);
                                    // Using the index as the request code keeps each entry's
                                    // button PendingIntent separate, so one entry's "position"
                                    // extra does not replace another's.
                                    remoteViews.setOnClickPendingIntent(R.id.notification_download_iv_button, PendingIntent.getBroadcast(Service_Downloads.this, downloadIndex, intent, 0));
                                    builder.setContent(remoteViews);
                                    // Tapping the body of the notification opens the downloads
                                    // screen.
                                    builder.setContentIntent(PendingIntent.getActivity(Service_Downloads.this, 0, new Intent(Service_Downloads.this, Screen_Downloads.class), PendingIntent.FLAG_UPDATE_CURRENT));
                                    builder.setOngoing(true);
                                    builder.setAutoCancel(false);
                                    // No sound or vibration while the notification is repeatedly
                                    // updated.
                                    builder.setDefaults(0);
                                    builder.setSmallIcon(android.R.drawable.stat_sys_download);
                                    builder.setTicker(file.getName());
                                    if (mNotificationManager != null) {
                                        // Posting under id 1 replaces the foreground placeholder
                                        // on O and later.
                                        mNotificationManager.notify(1, builder.build());
                                    }
                                    try {
                                        HttpURLConnection conn = (HttpURLConnection) new URL(sharedPreferences.getString("url" + downloadIndex, "")).openConnection();
                                        conn.setRequestMethod("GET");
                                        // Resume from the bytes already on disk
                                        conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
                                        // The Referer is just the scheme and host with a trailing
                                        // slash, without the path or query of the download url.
                                        conn.setRequestProperty("Referer", conn.getURL().getProtocol() + "://" + conn.getURL().getHost() + "/");
                                        conn.connect();
                                        // An error answer fails the entry before the file or the
                                        // stored total is touched; 416 (the range starts at the end
                                        // of the file) is left to the length check below.
                                        if (conn.getResponseCode() >= 400 && conn.getResponseCode() != 416) throw new IOException("HTTP " + conn.getResponseCode());
                                        FileOutputStream fos;
                                        // Bytes on disk plus the length the server reports must
                                        // equal the total stored earlier; with nothing stored the
                                        // default makes both sides equal. Example: 400 on disk,
                                        // server sends 600, stored 1000, so the file is appended.
                                        // If the server ignores the range and sends all 1000, 1400
                                        // differs from 1000 and the file restarts from zero. With no
                                        // length reported (-1, e.g. chunked) the file is appended
                                        // only when the server answers 206, honouring the range.
                                        if (conn.getContentLength() == -1 ? conn.getResponseCode() == 206 : file.length() + (long) conn.getContentLength() == sharedPreferences.getLong("length" + downloadIndex, file.length() + (long) conn.getContentLength())) {
                                            // Appends when the file exists; a missing file has
                                            // length 0 and is simply created.
                                            fos = new FileOutputStream(file, file.exists());
                                        } else {
                                            // Deleting first makes file.length() return 0, so the
                                            // total stored below is just the response length.
                                            file.delete();
                                            fos = new FileOutputStream(file, false);
                                        }
                                        // Empty file and zero-length response: an empty download,
                                        // marked finished with length 1, so later percentage
                                        // divisions by the stored length never divide by zero. The
                                        // break leaves the index loop and goes straight to the rescan.
                                        if (file.length() == 0 && conn.getContentLength() == 0) {
                                            sharedPreferences.edit().putLong("length" + downloadIndex, 1).apply();
                                            sharedPreferences.edit().putInt("state" + downloadIndex, 4).apply();
                                            downloadIndex++;
                                            fos.close();
                                            conn.disconnect();
                                            break;
                                        }
                                        // After a delete the file length is 0, so the stored total
                                        // is just the response length; an unknown length stays -1.
                                        sharedPreferences.edit().putLong("length" + downloadIndex, conn.getContentLength() == -1 ? -1 : file.length() + (long) conn.getContentLength()).apply();
                                        BufferedInputStream is = new BufferedInputStream(conn.getInputStream());
                                        // Up to 1 MiB per read. Pause and progress are checked
                                        // once per read, so a pause only takes effect after the
                                        // current read returns.
                                        byte[] buffer = new byte[1048576];
                                        int count = 0;
                                        long startTime = System.currentTimeMillis();
                                        // The window starts at the bytes already on disk, so bytes
                                        // kept from an earlier attempt do not count as speed.
                                        long downloadedInSecond = file.length();
                                        while (downloadRunning) {
                                            // End of stream means the entry is complete: it is
                                            // marked finished and a done notification is built.
                                            if ((count = is.read(buffer)) == -1) {
                                                sharedPreferences.edit().putInt("state" + downloadIndex, 4).apply();
                                                Intent openIntent;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    openIntent = new Intent(Intent.ACTION_VIEW);
                                                    // From N a file Uri in an intent is refused, so the
                                                    // file is shared through the FileProvider authority
                                                    // with a read grant. Older versions pass the file
                                                    // Uri directly.
                                                    openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    // The MIME type comes from the lowercased file
                                                    // extension. An extension the map does not know
                                                    // gives a null type.
                                                    openIntent.setDataAndType(FileProvider.getUriForFile(Service_Downloads.this, "com.CynoTo.XPBrowser.provider", file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                                            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase()));
                                                } else {
                                                    openIntent = new Intent(Intent.ACTION_VIEW);
                                                    openIntent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                                            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase()));
                                                }
                                                builder.setAutoCancel(true);
                                                builder.setOngoing(false);
                                                // 1 is DEFAULT_SOUND, so the done notification plays
                                                // the default sound, unlike the silent progress
                                                // updates.
                                                builder.setDefaults(1);
                                                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                                                builder.setContentIntent(PendingIntent.getActivity(Service_Downloads.this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                                                remoteViews.setViewVisibility(R.id.notification_download_pb_pause, View.GONE);
                                                remoteViews.setViewVisibility(R.id.notification_download_pb_error, View.GONE);
                                                remoteViews.setViewVisibility(R.id.notification_download_pb_in_process, View.GONE);
                                                remoteViews.setInt(R.id.notification_download_iv_background, "setBackgroundColor", Color.BLACK);
                                                remoteViews.setTextViewText(R.id.notification_download_tv_info, y.a(file.length()));
                                                remoteViews.setImageViewResource(R.id.notification_download_iv_button, R.drawable.ic_downloads);
                                                remoteViews.setOnClickPendingIntent(R.id.notification_download_iv_button, PendingIntent.getActivity(Service_Downloads.this, 0, new Intent(Service_Downloads.this, Screen_Downloads.class), PendingIntent.FLAG_UPDATE_CURRENT));
                                                if (mNotificationManager != null) {
                                                    // The done notification uses the entry's own id, so
                                                    // it stays after notification 1 is removed when the
                                                    // worker ends.
                                                    mNotificationManager.notify(sharedPreferences.getInt("idNotification" + downloadIndex, 10), builder.build());
                                                }
                                                // The index moves on here, so after the break the
                                                // state check below reads the next entry, and its
                                                // continue stops the index from moving twice.
                                                // Example: entry 0 finishes and the index becomes 1.
                                                // If entry 1 is active it downloads next; if it is
                                                // finished it is skipped at the top, and the
                                                // increment at the loop end brings the index to 2.
                                                downloadIndex++;
                                                // From KITKAT a single-file scan broadcast is sent.
                                                // Older versions get a media-mounted broadcast for
                                                // the parent folder, and only when that folder is
                                                // known.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                    Uri contentUri = Uri.fromFile(file);
                                                    mediaScanIntent.setData(contentUri);
                                                    Service_Downloads.this.sendBroadcast(mediaScanIntent);
                                                } else if (file.getParentFile() != null) {
                                                    Service_Downloads.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file.getParentFile().getAbsolutePath())));
                                                }
                                                // Requests a scan of the file on every version, in
                                                // addition to the broadcast above.
                                                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
                                                break;
                                            }
                                            fos.write(buffer, 0, count);
                                            // The state is read again after every write. Any value
                                            // other than 1 takes the pause branch, which stops the
                                            // stream.
                                            if (sharedPreferences.getInt("state" + downloadIndex, 0) == 1) {
                                                // The notification is updated at most about once per
                                                // second. Example: 3 MB written in a 1.2 s window
                                                // sets downloadSpeed to 3 MB, and the window
                                                // restarts.
                                                if (System.currentTimeMillis() - startTime > 999) {
                                                    downloadSpeed = (int) (file.length() - downloadedInSecond);
                                                    // Percent is bytes on disk times 100 over the stored
                                                    // total: 250 of 1000 gives 25. When the total is
                                                    // unknown it is stored as -1, so the quotient is
                                                    // negative and Math.max shows 0.
                                                    remoteViews.setTextViewText(R.id.notification_download_tv_info, y.a((long) downloadSpeed) + "/s [" + y.a(file.length()) + "/" + y.a(sharedPreferences.getLong("length" + downloadIndex, 1)) + " = " + Math.max(0, file.length() * 100 / sharedPreferences.getLong("length" + downloadIndex, 1)) + "%]");
                                                    remoteViews.setProgressBar(R.id.notification_download_pb_in_process, (int) sharedPreferences.getLong("length" + downloadIndex, 1), (int) file.length(), false);
                                                    if (mNotificationManager != null) {
                                                        mNotificationManager.notify(1, builder.build());
                                                    }
                                                    downloadedInSecond = file.length();
                                                    startTime = System.currentTimeMillis();
                                                }
                                            } else {
                                                // The pause notification goes under the entry's own
                                                // id and can be swiped away.
                                                builder.setAutoCancel(true);
                                                builder.setOngoing(false);
                                                builder.setSmallIcon(R.drawable.ic_pause);
                                                remoteViews.setTextViewText(R.id.notification_download_tv_info, y.a(file.length()) + "/" + y.a(sharedPreferences.getLong("length" + downloadIndex, 1)) + " (" + Math.max(0, file.length() * 100 / sharedPreferences.getLong("length" + downloadIndex, 1)) + "%)");
                                                remoteViews.setProgressBar(R.id.notification_download_pb_pause, (int) sharedPreferences.getLong("length" + downloadIndex, 1), (int) file.length(), false);
                                                remoteViews.setInt(R.id.notification_download_iv_logo, "setColorFilter", Color.YELLOW);
                                                remoteViews.setViewVisibility(R.id.notification_download_pb_in_process, View.GONE);
                                                remoteViews.setViewVisibility(R.id.notification_download_pb_error, View.GONE);
                                                remoteViews.setViewVisibility(R.id.notification_download_pb_pause, View.VISIBLE);
                                                remoteViews.setInt(R.id.notification_download_iv_background, "setBackgroundColor", Color.parseColor("#222200"));
                                                remoteViews.setInt(R.id.notification_download_iv_button, "setColorFilter", Color.YELLOW);
                                                remoteViews.setImageViewResource(R.id.notification_download_iv_button, R.drawable.ic_play);
                                                if (mNotificationManager != null) {
                                                    mNotificationManager.notify(sharedPreferences.getInt("idNotification" + downloadIndex, 10), builder.build());
                                                }
                                                // Bytes already written stay on disk, so a later
                                                // pass resumes them with a Range request. The index
                                                // is not advanced; the continue below revisits this
                                                // entry, and the top of the loop skips it while it
                                                // is not active.
                                                break;
                                            }
                                        }
                                        // Runs after both the finished and the paused break, so
                                        // the file is flushed and closed in either case.
                                        fos.flush();
                                        fos.close();
                                        is.close();
                                        conn.disconnect();
                                    } catch (Exception exception) {
                                        try {
                                            // Any exception marks the entry failed, including the
                                            // HTTP error thrown above. The 16 s sleep spaces out
                                            // the retry made by the check below.
                                            sharedPreferences.edit().putInt("state" + downloadIndex, 3).apply();
                                            Thread.sleep(16000);
                                        } catch (InterruptedException ignored) {
                                        }
                                    }
                                }
                                // Anything but a failed download is looked at again without advancing the index
                                if (sharedPreferences.getInt("state" + downloadIndex, 0) == 3) {
                                    // When y.i on the stored url returns 200, the entry becomes
                                    // active again and the same index is tried once more. Any
                                    // other result shows the error notification and moves on to
                                    // the next index.
                                    if (y.i(sharedPreferences.getString("url" + downloadIndex, "")) == 200) {
                                        sharedPreferences.edit().putInt("state" + downloadIndex, 1).apply();
                                        continue;
                                    } else {
                                        // The error bar shows the same bytes-over-total progress
                                        // as the other states.
                                        remoteViews.setProgressBar(R.id.notification_download_pb_error, (int) sharedPreferences.getLong("length" + downloadIndex, 1), (int) file.length(), false);
                                        remoteViews.setInt(R.id.notification_download_iv_logo, "setColorFilter", Color.RED);
                                        remoteViews.setViewVisibility(R.id.notification_download_pb_in_process, View.GONE);
                                        remoteViews.setViewVisibility(R.id.notification_download_pb_pause, View.GONE);
                                        remoteViews.setViewVisibility(R.id.notification_download_pb_error, View.VISIBLE);
                                        remoteViews.setInt(R.id.notification_download_iv_background, "setBackgroundColor", Color.parseColor("#220000"));
                                        remoteViews.setTextViewText(R.id.notification_download_tv_filename, file.getName());
                                        remoteViews.setTextViewText(R.id.notification_download_tv_info, y.a(file.length()) + "/" + y.a(sharedPreferences.getLong("length" + downloadIndex, 1)) + " (" + Math.max(0, file.length() * 100 / sharedPreferences.getLong("length" + downloadIndex, 1)) + "%)");
                                        remoteViews.setInt(R.id.notification_download_iv_button, "setColorFilter", Color.RED);
                                        remoteViews.setImageViewResource(R.id.notification_download_iv_button, R.drawable.ic_play);
                                        Intent intent = new Intent(Service_Downloads.this, Broadcast.class);
                                        intent.setAction("com.CynoTo.XPBrowser.ACTION_DOWNLOAD_NOTIFICATION_BUTTON");
                                        intent.putExtra("position", downloadIndex);
                                        // Same request code as the active button, so the error
                                        // button carries this entry's position.
                                        remoteViews.setOnClickPendingIntent(R.id.notification_download_iv_button, PendingIntent.getBroadcast(Service_Downloads.this, downloadIndex, intent, 0));
                                        builder.setContent(remoteViews);
                                        builder.setAutoCancel(true);
                                        builder.setOngoing(false);
                                        builder.setSmallIcon(android.R.drawable.stat_notify_error);
                                        if (mNotificationManager != null) {
                                            mNotificationManager.notify(sharedPreferences.getInt("idNotification" + downloadIndex, 10), builder.build());
                                        }
                                    }
                                } else {
                                    continue;
                                }
                            }
                            // Reached by entries that were skipped and by failed entries that stay
                            // failed.
                            downloadIndex++;
                        }
                        // The rescan keeps the worker going while any entry is still active, for
                        // example entries not yet reached after the empty-download break. It also
                        // revives failed entries for which y.i now returns 200. Paused and
                        // finished entries do not keep it going.
                        for (int i = 0; i < sharedPreferences.getInt("size", 0); i++) {
                            if (sharedPreferences.getInt("state" + i, 0) != 1) {
                                if (sharedPreferences.getInt("state" + i, 0) != 3
                                        || y.i(sharedPreferences.getString("url" + i, "")) != 200) {
                                    continue;
                                }
                                sharedPreferences.edit().putInt("state" + i, 1).apply();
                            }
                            downloadFinished = false;
                        }
                    }
                    // Removes only the id-1 notification (stopForeground from O, a plain cancel
                    // below); finished, paused and error notifications stay.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopForeground(true);
                    } else {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
                    }
                    // stopSelf leads to onDestroy, which clears downloadRunning and downloadSpeed
                    // so that a later start command can launch a new worker.
                    Service_Downloads.this.stopSelf();
                }
            }.start();
        }
        // Returned whether or not a worker was started. If the system kills the service it
        // recreates it, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }

    @Override
    public void onDestroy() {
        // The worker is not joined. It stops when it next checks the flag, which for a running
        // transfer is after its current read.
        downloadRunning = false;
        downloadSpeed = 0;
        super.onDestroy();
    }

}
