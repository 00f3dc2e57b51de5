/*
 * Runs the audio playback service's message loop. Clients register reply Messengers, send
 * play/pause, seek and stop requests, and get state (what=5), progress (what=6) and error (what=7)
 * messages back. Playback state lives on the shared PlaybackService fields: mediaPlayer, state,
 * currentTrack, isPrepared and clients. After each change, pending what=8 and what=9 reports are
 * cleared and posted again at once, and they re-post themselves every 250 ms while state is 1. A
 * watchdog (what=13), armed by the first registration, stops the service once no clients remain.
 */
package com.obnonor.service;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.obnonor.notes.R;

import java.util.Iterator;

class PlaybackHandler extends Handler {
    /**
     * Owning service; every piece of playback and client state this handler reads or changes is a
     * field on it.
     */
    final PlaybackService service;

    PlaybackHandler(PlaybackService service_) {
        service = service_;
    }

    /**
     * Sends one message to each registered client, with position and duration in arg1/arg2 and
     * data in obj. A client whose send throws RemoteException is dropped through the iterator
     * itself, so removal during the loop does not throw ConcurrentModificationException.
     */
    private void sendToClients(int controlCode, int position, int duration, Object data) {
        Iterator<Messenger>  i = service.clients.iterator();
        Messenger cursor;
        while(i.hasNext()) {
            cursor = i.next();
            try {
                cursor.send(Message.obtain(null, controlCode, position, duration, data));
            } catch (RemoteException e) {
                i.remove();
            }
        }
    }

    // playback state: 0 = stopped, 1 = playing, 2 = paused
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // follow-ups for client messages
	        case 1: // register client
	            service.clients.add(msg.replyTo);
	            // Only the first registration while notifyOnDestroy is false arms the watchdog.
	            // what=14 clears the flag again, so a later registration re-arms it.
	            if (!service.notifyOnDestroy) {
	                service.notifyOnDestroy = true;
	                try {
	                    service.log("watchdog is on the case");
	                    service.messenger.send(Message.obtain(null, 13));
	                } catch (RemoteException e) {}
	            }
	            service.log("added a client (total count: " + service.clients.size() + ")");
	            // Clearing queued reports before posting fresh ones keeps a single 250 ms polling
	            // chain for each of what=8 and what=9, rather than stacking a new chain on every
	            // event. It also gives the new client current state and progress at once.
	            removeMessages(8);
	            removeMessages(9);
	            sendEmptyMessage(8);
	            sendEmptyMessage(9);
	            return;
	        case 0: // unregister client
	            service.clients.remove(msg.replyTo);
	            if (service.clients.size() == 0) {
	                service.log("has no more clients");
	            }
	            return;
	        case 2: // cue a track if it changed, then toggle play/pause
	            String filepath = (String) msg.obj;
	            // A null path, or the path already loaded, skips loading, so the request only
	            // toggles play/pause.
	            if (filepath != null && !filepath.equals(service.currentTrack)) {
	                // currentTrack is set before loading. If the load fails, it is cleared again so a
	                // second request with the same path loads it anew.
	                service.currentTrack = filepath;
	                // arg1/arg2 give a resume point as a fraction of a length the client knows.
	                int seekPosition = msg.arg1;
	                int trackLength = msg.arg2;
	                try {
	                    service.mediaPlayer.reset();
						service.mediaPlayer.setDataSource(service.currentTrack);
	                    service.log("has set source to \"" + service.currentTrack + "\"");
	                    service.mediaPlayer.prepare();
	                    if (seekPosition > 0 && trackLength > 0) {
	                        // The fraction is rescaled to the player's real duration, using long
	                        // math to avoid int overflow. Example: arg1 90000 of arg2 180000 on a
	                        // 200000 ms file gives 200000*90000/180000 = 100000 ms. Both args must
	                        // be positive, so 0 starts at the beginning.
	                        int position = (int) ((long) service.mediaPlayer.getDuration() * seekPosition / trackLength);
	                        service.mediaPlayer.seekTo(position);
	                        service.log("cued ahead to " + service.mediaPlayer.getCurrentPosition());
	                    }
	                } catch (Exception e) {
	                    // On a failed load, the track and state are reset and clients get what=7
	                    // with the path. The toggle below still runs afterwards.
	                    service.currentTrack = null;
	                    service.state = 0;
	                    service.log("failed to load \"" + filepath + "\"");
	                    sendToClients(7, 0, 0, filepath);
	                }
	            }
	            // Toggles by the player's own isPlaying, not by service.state, then refreshes the
	            // notification for the new state.
	            try {
	                if (service.mediaPlayer.isPlaying()) {
	                    service.mediaPlayer.pause();
	                    service.state = 2;
	                    service.log("pausing");
	                } else {
	                    service.mediaPlayer.start();
	                    service.state = 1;
	                    service.log("playing");
	                }
	                service.showNotification();
	            } catch (Exception e) {
	                // Any failure while toggling removes the playback notification instead of
	                // showing it.
	                service.notificationManager.cancel(R.id.audio_playback_notification);
	            }
	            removeMessages(8);
	            removeMessages(9);
	            sendEmptyMessage(8);
	            sendEmptyMessage(9);
	            return;
	        case 12: // stop
	            service.log("stopping playback");
	            service.resetPlayback();
	            return;
	        case 4: { // seek bar released
	            int position = msg.arg1;
	            String currentTrack = (String) msg.obj;
	            // Seeks apply only to the loaded track and never while stopped, so a message
	            // naming another track is ignored.
	            if (currentTrack == null || !currentTrack.equals(service.currentTrack) || service.state == 0) {
	                return;
	            }
	            try {
	                service.log("seeking to position " + position);
	                service.mediaPlayer.seekTo(position);
	                // isPrepared is true only when what=3 paused playback for a drag. Releasing
	                // the bar then resumes playback and clears the flag. If the user had paused
	                // beforehand, the flag stays false and playback stays paused.
	                if (service.isPrepared) {
	                    service.mediaPlayer.start();
	                    service.state = 1;
	                    service.isPrepared = false;
	                }
	                removeMessages(8);
	                removeMessages(9);
	                sendEmptyMessage(8);
	                sendEmptyMessage(9);
	            } catch (Exception e) {}
	            return;
	        }
	        case 3: // seek bar being tracked
	            String filepath_ = (String) msg.obj;
	            if (filepath_ == null || !filepath_.equals(service.currentTrack) || service.state == 0) {
	                return;
	            }
	            try {
	                // A drag pauses a playing track once. Later what=3 messages in the same drag
	                // find it paused and only log.
	                if (service.mediaPlayer.isPlaying()) {
	                    service.log("pausing while tracking seek");
	                    service.mediaPlayer.pause();
	                    service.state = 2;
	                    service.isPrepared = true;
	                    removeMessages(8);
	                    removeMessages(9);
	                    sendEmptyMessage(8);
	                    sendEmptyMessage(9);
	                } else {
	                    service.log("tracking seek");
	                }
	            } catch (Exception e) {}
	            return;

        // client receiver/sender messages
            case 8: // report state
                // Reports state in arg1 and the current track path in obj.
                removeMessages(8);
                sendToClients(5,
                                service.state,
                                0,
                                service.currentTrack);
                if (service.state == 1) {
                    // Only a playing service keeps polling, so pause or stop ends the chain after
                    // one last report.
                    sendEmptyMessageDelayed(8, 250);
                }
                return;
            case 9: // report progress
                removeMessages(9);
                // These defaults (0 of 100) are sent when nothing is playing or paused, or when
                // the player throws.
                int position = 0, duration = 100;
                try {
                    if (service.mediaPlayer.isPlaying() || service.state == 2) {
                        position = service.mediaPlayer.getCurrentPosition();
                        duration = service.mediaPlayer.getDuration();
                    }
                } catch (Exception e) {}
                service.log("sending progress to " + service.clients.size() + " clients: " + position + "/" + duration);
                sendToClients(6,
                                position,
                                duration,
                                service.currentTrack);
                if (service.state == 1) {
                    sendEmptyMessageDelayed(9, 250);
                }
                return;
            case 7: // error
                sendToClients(7, 0, 0, (String) msg.obj);
                return;

        // external messages
            case 10: // incoming call
            // An incoming call or an unplugged headset pauses playback only if it is playing.
            // Fresh state is pushed either way.
            case 11: // headset unplugged
                try {
                    if (service.mediaPlayer.isPlaying()) {
                        service.mediaPlayer.pause();
                        service.state = 2;
                        service.log(msg.what == 10 ? "incoming call, pausing" : "headset unplugged, pausing");
                    }
                } catch (Exception e) {}
                removeMessages(8);
                removeMessages(9);
                sendEmptyMessage(8);
                sendEmptyMessage(9);
                return;
            case 13: // watchdog check
                // Re-arms itself every 5*60*1000 = 300000 ms for as long as any client is
                // registered.
                if (service.clients.size() > 0) {
                    service.log("watchdog reports all clear");
                    removeMessages(13);
                    sendEmptyMessageDelayed(13, 5 * 60 * 1000);
                } else {
                    service.log("watchdog stopping service due to no clients");
                    // With no clients left, the service stops itself.
                    service.stopSelf();
                }
                return;
            case 14: // watchdog stop
                // Cancels the pending check and clears notifyOnDestroy, so the next registration
                // starts the watchdog again.
                removeMessages(13);
                service.notifyOnDestroy = false;
                service.log("watchdog stopped");
                return;
        }
        // Codes not handled above fall through to the default Handler handling.
        super.handleMessage(msg);
    }

}
