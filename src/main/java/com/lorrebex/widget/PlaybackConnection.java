/*
 * The service connection for one VoiceItemView. On connect, it stores a Messenger to the service,
 * sends a what 1 message carrying the view's reply messenger, and starts PlaybackDurationTask for
 * the view's noteId. On disconnect, it clears the messenger.
 */
package com.lorrebex.widget;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * class responsible for communicating service connection to the VoiceItemView.
 */
class PlaybackConnection implements ServiceConnection {

    final VoiceItemView voiceView;

    PlaybackConnection(VoiceItemView voiceView) {
        this.voiceView = voiceView;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        voiceView.serviceMessenger = new Messenger(service);
        try {
            Message loadMessage = Message.obtain(null, 1);
            loadMessage.replyTo = voiceView.replyMessenger;
            voiceView.serviceMessenger.send(loadMessage);
            PlaybackDurationTask prepareTask = new PlaybackDurationTask(voiceView);
            prepareTask.execute(voiceView.noteId);
        } catch (RemoteException remote) {
            //ignored; the controls are not bound
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Null here makes play button clicks send nothing until a new connection arrives.
        voiceView.serviceMessenger = null;
    }
}
