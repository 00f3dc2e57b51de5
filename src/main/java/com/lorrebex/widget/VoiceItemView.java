package com.lorrebex.widget;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrebex.metrics.MPWrapper;
import com.obnonor.notes.R;
import com.obnonor.service.PlaybackService;

/**
 * view used to display a single voice attachment. the view uses a background service to handle the heavy lifting
 * associated with playing the file.
 */
public class VoiceItemView extends FrameLayout {

    /**
     * Projection for PlaybackDurationTask, which reads both columns by name. Both must stay listed
     * here.
     */
    static final String[] columns = new String[] {"media_original",
        "media_mime_type"};

    /**
     * the activity within which this view was created.
     */
    private FragmentActivity activity;

    /**
     * inflates subviews for this layout.
     */
    private LayoutInflater inflater;

    /**
     * the root view tracked for visibility toggling.
     */
    View rootView;

    /**
     * button used to play and pause the voice file.
     */
    ImageButton playPauseButton;

    /**
     * the text view used to display the elapsed time in the current file.
     */
    TextView elapsedText;

    /**
     * the UI element used to indicate and drag the playback progress in the current file.
     */
    SeekBar seekBar;

    /**
     * the id of the media record that will be played. we'll need to query for the file's path once
     * the service is bound.
     */
    long noteId;

    /**
     * the local file path to the voice file.
     */
    String mediaPath;

    /**
     * the icon currently displayed by the play/pause button. used to tell
     * whether we need to swap in a new icon.
     */
    int playIcon;

    /**
     * tells whether the activity used to create the service is still bound to the service.
     */
    private boolean bound;

    /**
     * tells whether this is a newly added recording, so we can choose a different background.
     */
    private boolean newAttachment;

    /**
     * messenger that allows a reply after sending a message to the service.
     */
    Messenger replyMessenger;

    /**
     * messenger used to send messages to the service once it is connected.
     */
    Messenger serviceMessenger = null;

    /**
     * connection used to bind to the service.
     */
    private ServiceConnection connection;

    /**
     * a reused string builder for the elapsed time.
     */
    StringBuilder timeBuilder = new StringBuilder();

    /**
     * records the most recent second we updated the elapsed time label from,
     * so we don't redraw it needlessly.
     */
    int lastSecond = -1;

    /**
     * controls our play buttons. if we don't have the file on disk
     * to play, hiding the controls until we do have the file.
     */
    boolean hasMedia = false;

    /**
     * a label applied to this view.
     */
    private String label;

    /**
     * a class used to track metrics.
     */
    MPWrapper metrics;


    public VoiceItemView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Initializes all UI elements for the view.
     */
    private void initViews() {

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout to it and returns this view, so
        // hiding rootView hides the whole item.
        rootView = inflater.inflate(R.layout.nova_voice_item, this);

        playPauseButton = (ImageButton) rootView.findViewById(R.id.media_play_pause);
        elapsedText = (TextView) rootView.findViewById(R.id.media_elapsed);
        seekBar = (SeekBar) rootView.findViewById(R.id.media_seeker);
        // Matches the icon the layout starts with. PlaybackHandler compares against playIcon so it
        // only sets the image when the icon changes.
        playIcon = R.drawable.ic_note_play;
    }

    /**
     * Must be called before the item can play. noteId is later used as the media id to look up.
     * The controls get listeners only after the service connects and PlaybackDurationTask
     * finishes.
     */
    public void start(FragmentActivity activity, long noteId, String label, boolean newAttachment) {
        this.activity = activity;
        this.noteId = noteId;
        this.label = label;
        // Created before binding so it exists when PlaybackConnection sends its first message. Its
        // handler runs on the thread that calls start().
        replyMessenger = new Messenger(new PlaybackHandler(this));
        this.newAttachment = newAttachment;

        // The background changes only for new recordings; otherwise the inflated background stays.
        if (this.newAttachment) {
            rootView.setBackgroundResource(R.drawable.nova_voice_attachment_background_new);
        }

        connection = new PlaybackConnection(this);

        Intent startService = new Intent(getContext(), PlaybackService.class);
        // The bind result is kept so stop() unbinds only after a successful bind. BIND_AUTO_CREATE
        // creates the service if it is not running.
        bound = this.activity.bindService(startService, connection, Context.BIND_AUTO_CREATE);

        metrics = MPWrapper.getInstance(getContext());
    }

    /**
     * tells the service to stop, unbinds from it and flushes the metrics.
     */
    public void stop() {
        // After the first call bound is false, so a repeated call only flushes metrics.
        if (bound) {
            // serviceMessenger stays null until the service connects, and the stop message is
            // skipped in that case.
            if (serviceMessenger != null) {
                try {
                    Message stopMessage = Message.obtain(null, 0);
                    stopMessage.replyTo = replyMessenger;
                    serviceMessenger.send(stopMessage);
                } catch (RemoteException remote) {
                    //ignored; we unbind anyway
                }
            }
            activity.unbindService(connection);
            bound = false;
        }
        if (metrics != null) {
            metrics.flush();
        }
    }
}
