package com.obnonor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obnonor.notes.R;

import java.util.ArrayList;

/**
 * Its own callbacks also send messages to the messenger it hands to clients, so all state changes
 * go through PlaybackHandler on the thread that created it.
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private HeadsetReceiver headsetReceiver;
    private CallStateListener callListener;
    NotificationManager notificationManager;

    /**
     * Non-empty means clients are connected; this decides whether reset messages go out and
     * whether completion stops the service.
     */
    ArrayList clients = new ArrayList();
    MediaPlayer mediaPlayer = new MediaPlayer();
    final Messenger messenger = new Messenger(new PlaybackHandler(this));

    /**
     * Every reset path sets 0; showNotification treats 2 as paused.
     */
    int state = 0;
    int currentPosition = -1;
    String currentTrack = null;

    boolean isPrepared = false;
    boolean notifyOnDestroy = false;

    private final boolean initialized;

    public PlaybackService() {
        initialized = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("created");
        // Initialize the media player.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Listens for phone calls so we can suspend playback.
        callListener = new CallStateListener(this);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Listens for the headset being (un)plugged in.
        headsetReceiver = new HeadsetReceiver(this);
        final IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
        // Cache the notification manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean-up the media player, call listener and headset receiver.
        resetPlayback();
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener, PhoneStateListener.LISTEN_NONE);
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException ex) { // Caused by the system trying to remove an unregistered receiver.
        }
        try {
            if (notifyOnDestroy) {
                messenger.send(Message.obtain(null, 14));
            }
        } catch (RemoteException ex) { // The clients receiving complete message is not important, swallow it.
        }
        try {
            // Released last, because resetPlayback above still uses the player.
            mediaPlayer.release();
        } catch (Exception ex) { // Releasing the player must not crash the service.
        }
        log("destroyed");
    }

    /**
     * Both start paths route to handleStopIntent, so the notification's stop action works
     * whichever one the platform calls.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        log("started with onStart(): " + intent);
        handleStopIntent(intent);
    }

    /**
     * super is not called, so the default implementation does not also invoke onStart and the stop
     * intent is handled once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("started with onStartCommand(): " + intent);
        handleStopIntent(intent);
        // A sticky restart delivers a null intent, which handleStopIntent ignores.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != null) {
            // Notify all clients playback has ended.
            try {
                messenger.send(Message.obtain(null, 7, currentTrack));
            } catch (RemoteException ex) { // The clients receiving complete message is not important, swallow it.
            }
            // Make sure playback tracking knows playback has ended.
            mp.reset();
            state = 0;
            currentTrack = null;
            notificationManager.cancel(R.id.audio_playback_notification);
            try {
                if (clients.size() > 0) {
                    // Let clients know audio fields are reset.
                    messenger.send(Message.obtain(null, 8));
                    // Broadcast idle state.
                    messenger.send(Message.obtain(null, 9));
                    log("playback complete");
                } else {
                    log("completed playback and has no more clients");
                    // Stop service when finished playing and no clients are connected (if there are still clients, let them choose).
                    stopSelf();
                }
            } catch (RemoteException ex) {
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Check if the error is the media resource dying and release resources.
        if (mp != null) {
            // Other error codes change no state here.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                try {
                    // Notify clients are playback has ended.
                    messenger.send(Message.obtain(null, 7, currentTrack));
                } catch (RemoteException ex) { // The clients receiving complete message is not important, swallow it.
                }
                // Make sure playback state is reseted and replace the existing incapacitated player.
                mp.release();
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                state = 0;
                currentTrack = null;
                notificationManager.cancel(R.id.audio_playback_notification);
                // Log the error.
                Log.e("CatchAudio", this.toString() + " received MEDIA_ERROR_SERVER_DIED");
                try {
                    messenger.send(Message.obtain(null, 8));
                    messenger.send(Message.obtain(null, 9));
                } catch (RemoteException ex) { // The clients receiving complete message is not important, swallow it.
                }
            }

        }
        // Returning false reports the error as unhandled, which per the MediaPlayer contract also
        // makes the player call onCompletion.
        return false;
    }

    /**
     * Show the ongoing playback notification
     */
    final void showNotification() {
        // Build the pending intent.
        final Context context = getApplicationContext();
        // The action must equal the one checked in handleStopIntent; tapping the notification
        // starts this service with it.
        final Intent completeIntent = new Intent("PlaybackService.STOP_PLAYBACK", null, context, PlaybackService.class);
        // CANCEL_CURRENT replaces any earlier pending intent with this one.
        final PendingIntent thing = PendingIntent.getService(context, 0, completeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Build the notification.
        final Notification notification = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(state == 2
                        ? R.string.playback_notification_subtext_paused
                        : R.string.playback_notification_subtext_playing))
                .setSmallIcon(R.drawable.ic_stat_playback)
                .setContentIntent(thing)
                .setAutoCancel(true)
                .setOngoing(true)
                .build();
        // Show the notification.
        notificationManager.notify(R.id.audio_playback_notification, notification);
    }

    private void handleStopIntent(Intent intent) {
        // The action must match the one built in showNotification.
        if (intent != null && "PlaybackService.STOP_PLAYBACK".equals(intent.getAction())) {
            try {
                messenger.send(Message.obtain(null, 12));
            } catch (RemoteException ex) {
            }
        }
    }

    /**
     * Fully reset the playback state
     */
    final void resetPlayback() {
        mediaPlayer.reset();
        state = 0;
        currentTrack = null;
        try {
            // The reset messages are sent only while clients are connected.
            if (clients.size() > 0) {
                // Let clients know audio fields are reset.
                messenger.send(Message.obtain(null, 8));
                // Broadcast idle state.
                messenger.send(Message.obtain(null, 9));
            }
        } catch (RemoteException ex) { // The clients receiving complete message is not important, swallow it.
        }
        notificationManager.cancel(R.id.audio_playback_notification);
    }

    void log(String s) {}
}
