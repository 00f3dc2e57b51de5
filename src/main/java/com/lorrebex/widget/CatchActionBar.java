/*
 * Builds a custom top action bar whose logo and mode-specific button groups change with what the
 * screen is doing, and turns taps into activity launches, dialogs, sync-service starts or handler
 * messages. The constructor inflates the fixed frame, and init must then be called to pick a mode,
 * which inflates that mode's button group once, caches it and swaps it into the actions container.
 * The sync button, onClickedSync, createSyncAnimation and updateSyncIndication together keep the
 * sync button spinning and unclickable while a sync runs. Every tap is reported through
 * trackEvent, which sends only when init supplied both a tracker and a page.
 */
package com.lorrebex.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorrebex.account.CatchAccountPrefs;
import com.lorrebex.sync.SyncService;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.zxing.integration.android.IntentIntegrator;
import com.obnonor.notes.NoteEditor;
import com.obnonor.notes.NoteView;
import com.obnonor.notes.Notes;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.CatchDialogFragment;
import com.obnonor.notes.fragment.NoteListFragment;
import com.obnonor.util.FileUtils;

public class CatchActionBar extends RelativeLayout implements View.OnClickListener
{
	@SuppressWarnings("unused")
	private	static	final String	TRACKER_TAG	= "CatchActionBar";
	
	// marker constants for looking up notes
	public	static	final long		EDITING_COMMENT	= -1;
	/**
	 * Passed as note_id to init in MODE_EDITOR; EDITING_COMMENT (the -1 above) hides the attach
	 * button and its divider, while any other value shows them.
	 */
	public	static	final long		EDITING_NOTE	= 0;
	
	// action bar modes the user can be in
	public	static	final	int		MODE_DASHBOARD	= 0,	MODE_NOTE_LIST	= 1,	MODE_TAG_LIST	= 2,
									MODE_NOTE_VIEW	= 3,	MODE_WEB_VIEW	= 4,	MODE_EDITOR		= 5;
	
	private	RelativeLayout		mActionBar;
	private	ImageButton			mLogo;
	private	LinearLayout		mActions;
	/**
	 * Holds whichever per-mode group is currently attached to mActions and is null until the first
	 * init; init compares against it so a group is only swapped in when the mode actually changes.
	 */
	private	LinearLayout		mCurrentControls;
	/**
	 * Each group is inflated on first use of its mode and then reused, so listeners wired at that
	 * first inflation stay attached on later visits to the same mode.
	 */
	private	LinearLayout		mControlsDashboard,	mControlsNoteList,	mControlsTagList,
						 		mControlsNoteView,	mControlsWebView,	mControlsEditor;

	private	LayoutInflater		mInflater;
	
	private FragmentActivity	mActivity; // context creating this widget
	private int					mMode;		// currently active action bar mode
	/**
	 * Receives message 1 from the editor save button and message 0 from a logo tap in editor mode;
	 * the owning activity decides what they mean.
	 */
	private	Handler				mHandler;	// used by some modes to initiate actions
	
	// analytics tracking items
	private	GoogleAnalyticsTracker	mTracker	= null;
	private	String					mTrackerPage = null;
    
	/**
	 * Only the frame with the logo and the empty actions container is built here; no mode buttons
	 * are shown until init runs.
	 */
	public CatchActionBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mActionBar = (RelativeLayout) mInflater.inflate(R.layout.actionbar, null);
		
		mLogo = (ImageButton) mActionBar.findViewById(R.id.topbar_logo);
		mLogo.setOnClickListener(this);
		mActions = (LinearLayout) mActionBar.findViewById(R.id.actionbar_actions);
		mCurrentControls = null;
		
		addView(mActionBar);
	}
	
	/**
	 * Records the activity, handler, mode and tracking target, then prepares and shows the
	 * controls for the given mode. note_id is captured by the note-view listeners and, in editor
	 * mode, decides whether attaching is offered. An unknown mode leaves the displayed controls
	 * unchanged but still overwrites mMode.
	 */
	public	void init(final FragmentActivity activity, final Handler handler, final int mode, final long note_id, final GoogleAnalyticsTracker tracker, final String page)
	{
		mActivity = activity;
		mHandler = handler;
		mMode = mode;
		mTracker = tracker;
		mTrackerPage = page;
		
		switch (mode) {
		case MODE_DASHBOARD:
			// lazy init view heirarchy
			if (mControlsDashboard == null) {
				mLogo.setImageDrawable(getResources().getDrawable(R.drawable.topbar_logo));
				mControlsDashboard = (LinearLayout) mInflater.inflate(R.layout.actions_dashboard, null);
				mControlsDashboard.findViewById(R.id.topbar_sync).setOnClickListener(
					new View.OnClickListener() {
					public void onClick(View v) {
						// onClickedSync returns true only after a sync service start succeeded, so
						// the button is locked and spun only then; it is unlocked when the
						// animation ends after updateSyncIndication(false).
						if (onClickedSync()) {
							v.setPressed(false);
							v.setSelected(false);
							v.setClickable(false);
							v.setFocusable(false);
							v.startAnimation(createSyncAnimation());
						}
					}
				});
				mControlsDashboard.findViewById(R.id.topbar_search).setOnClickListener(
					new View.OnClickListener() {
					public void onClick(View v) {
						mActivity.onSearchRequested();
						trackEvent("CatchActionBar", "Search", 0);
					}
				});
			}
			
			// show controls for this mode
			if (mCurrentControls != mControlsDashboard) {
				mActions.removeView(mCurrentControls);
				mActions.addView(mControlsDashboard);
				mCurrentControls = mControlsDashboard;
			}
			break;
		case MODE_NOTE_LIST:
			// lazy init view heirarchy
			if (mControlsNoteList == null) {
				mControlsNoteList = (LinearLayout) mInflater.inflate(R.layout.actions_notelist, null);
				mControlsNoteList.findViewById(R.id.topbar_sync).setOnClickListener(
					new View.OnClickListener() {
					public void onClick(View v) {
						if (onClickedSync()) {
							v.setPressed(false);
							v.setSelected(false);
							v.setClickable(false);
							v.setFocusable(false);
							v.startAnimation(createSyncAnimation());
						}
					}
				});
				mControlsNoteList.findViewById(R.id.topbar_add_note).setOnClickListener(
					new View.OnClickListener() {
					public void onClick(View v) {
						// The insert intent targets the editor directly, and the extras below seed
						// it from the list the user is looking at.
						Intent intent = new Intent(Intent.ACTION_INSERT, null, getContext(), NoteEditor.class);
						Fragment notelist = mActivity.getSupportFragmentManager().findFragmentByTag("NoteListFragment");
						
						// workspace screen 0 holds the starred notes
						if (mActivity instanceof Notes && ((Notes) mActivity).getWorkspaceScreen() == 0) {
							intent.putExtra("com.lorrebex.intent.extra.STARRED", true);
						}
						// When the list fragment is present and has a current mSearchTags value,
						// that value is forwarded as EXTRA_TEXT; a null value adds nothing.
						if (notelist != null) {
							String search_tags = ((NoteListFragment) notelist).mSearchTags;
							if (search_tags != null) {
								intent.putExtra(Intent.EXTRA_TEXT, search_tags);
							}
						}
						
						getContext().startActivity(intent);
						trackEvent("CatchActionBar", "AddNote", 0);
					}
				});
				mControlsNoteList.findViewById(R.id.topbar_search).setOnClickListener(
					new View.OnClickListener() {
					public void onClick(View v) {
						mActivity.onSearchRequested();
						trackEvent("CatchActionBar", "Search", 0);
					}
				});
			}
			
			// show controls for this mode
			if (mCurrentControls != mControlsNoteList) {
				mActions.removeView(mCurrentControls);
				mActions.addView(mControlsNoteList);
				mCurrentControls = mControlsNoteList;
			}
			break;
		case MODE_TAG_LIST:
			// lazy init view heirarchy
			if (mControlsTagList == null) {
				mControlsTagList = (LinearLayout) mInflater.inflate(R.layout.actions_taglist, null);
			}
			
			// show controls for this mode
			if (mCurrentControls != mControlsTagList) {
				mActions.removeView(mCurrentControls);
				mActions.addView(mControlsTagList);
				mCurrentControls = mControlsTagList;
			}
			break;
		case MODE_NOTE_VIEW:
			// lazy init view heirarchy
			if (mControlsNoteView == null) {
				// Built only once, so the ownership check and the note_id captured by the
				// listeners below come from the first note shown in this mode.
				mControlsNoteView = (LinearLayout) mInflater.inflate(R.layout.actions_noteview, null);
				
				// query note to determine if buttons need to be enabled
				boolean mine = true, is_comment = false;
				// If the query yields no cursor, the defaults stay mine=true and is_comment=false,
				// so every button is wired as for the user's own top-level note.
				Cursor note = Notes.queryNote(this.getContext(), note_id);
				if (note != null) {
					String owner = note.getString(note.getColumnIndex("owner"));
					mine = CatchAccountPrefs.getInstance(getContext()).isMine(owner);
					
					// A parent_id other than -1 marks the note as a comment; for example parent_id
					// 42 hides the attach button, while -1 keeps it.
					if (note.getLong(note.getColumnIndex("parent_id")) != -1) {
						is_comment = true;
					} else {
						is_comment = false;
					}
					
					note.close();
				}
				
				if (mine) {
					View attach = mControlsNoteView.findViewById(R.id.topbar_attach);
					// only parent notes can have attachments
					if (!is_comment) {
						attach.setOnClickListener(
							new View.OnClickListener() {
							public void onClick(View v) {
								CatchDialogFragment attach = CatchDialogFragment.newInstance(13);
								
								// When the host is a NoteView, a temporary JPEG file is created on
								// it first so the camera result has a destination; its path
								// reaches the dialog only when creation returned a file.
								if (mActivity instanceof NoteView) {
									((NoteView) mActivity).mCaptureFile =
											FileUtils.createTempFile(getContext(), "image/jpeg", true);
									if (((NoteView) mActivity).mCaptureFile != null) {
										attach.getArguments().putString("camera_capture_file",
												((NoteView) mActivity).mCaptureFile.getPath());
									}
								}
								
								attach.getArguments().putLong("note_id", note_id);
								attach.show(mActivity.getSupportFragmentManager(), "dialog");
								trackEvent("CatchActionBar", "Attach", 0);
							}
						});
					} else {
						attach.setVisibility(View.GONE);
					}
					mControlsNoteView.findViewById(R.id.topbar_delete).setOnClickListener(
						new View.OnClickListener() {
						public void onClick(View v) {
							CatchDialogFragment delete = CatchDialogFragment.newInstance(12);
							delete.getArguments().putLong("note_id", note_id);
							delete.show(mActivity.getSupportFragmentManager(), "dialog");
							trackEvent("CatchActionBar", "Delete", 0);
						}
					});
					mControlsNoteView.findViewById(R.id.topbar_edit).setOnClickListener(
						new View.OnClickListener() {
						public void onClick(View v) {
							Notes.editNote(getContext(), note_id);
							trackEvent("CatchActionBar", "Edit", 0);
						}
					});
				} else {
					// For a note owned by someone else the whole group is hidden, yet it is still
					// attached below so mCurrentControls tracks the mode.
					mControlsNoteView.setVisibility(View.GONE);
				}
			}
			
			// show controls for this mode
			if (mCurrentControls != mControlsNoteView) {
				mActions.removeView(mCurrentControls);
				mActions.addView(mControlsNoteView);
				mCurrentControls = mControlsNoteView;
			}
			break;
		case MODE_WEB_VIEW:
			// lazy init view heirarchy
			if (mControlsWebView == null) {
				mControlsWebView = (LinearLayout) mInflater.inflate(R.layout.actions_webview, null);
			}
			
			// show controls for this mode
			if (mCurrentControls != mControlsWebView) {
				mActions.removeView(mCurrentControls);
				mActions.addView(mControlsWebView);
				mCurrentControls = mControlsWebView;
			}
			break;
		case MODE_EDITOR:
			// lazy init view heirarchy
			if (mControlsEditor == null) {
				mControlsEditor = (LinearLayout) mInflater.inflate(R.layout.actions_editor, null);
			}
			
			// Unlike the other modes, these listeners and the attach visibility are set again on
			// every init call, so the attach state follows the latest note_id.
			mControlsEditor.findViewById(R.id.topbar_scan).setOnClickListener(
				new View.OnClickListener() {
				public void onClick(View v) {
					IntentIntegrator.initiateScan(mActivity);
					trackEvent("CatchActionBar", "Scan", 0);
				}
			});
			
			View attach = mControlsEditor.findViewById(R.id.topbar_attach);
			attach.findViewById(R.id.topbar_attach).setOnClickListener(
				new View.OnClickListener() {
				public void onClick(View v) {
					// Same capture-file preparation as in note-view mode, but against a NoteEditor
					// host and without a note_id argument.
					CatchDialogFragment attach = CatchDialogFragment.newInstance(13);
					
					if (mActivity instanceof NoteEditor) {
						((NoteEditor) mActivity).mCaptureFile =
								FileUtils.createTempFile(getContext(), "image/jpeg", true);
						if (((NoteEditor) mActivity).mCaptureFile != null) {
							attach.getArguments().putString("camera_capture_file",
									((NoteEditor) mActivity).mCaptureFile.getPath());
						}
					}
					attach.show(mActivity.getSupportFragmentManager(), "dialog");
					trackEvent("CatchActionBar", "Attach", 0);
				}
			});
	
			if (note_id == EDITING_COMMENT) {
				mControlsEditor.findViewById(R.id.topbar_divider_attach).setVisibility(View.GONE);
				attach.setVisibility(View.GONE);
			} else {
				mControlsEditor.findViewById(R.id.topbar_divider_attach).setVisibility(View.VISIBLE);
				attach.setVisibility(View.VISIBLE);
			}
			
			mControlsEditor.findViewById(R.id.topbar_save).setOnClickListener(
				new View.OnClickListener() {
				public void onClick(View v) {
					// With no handler the tap does nothing and records no event.
					if (mHandler != null) {
						mHandler.sendEmptyMessage(1);
						trackEvent("CatchActionBar", "Save", 0);
					}
				}
			});
	
			// show controls for this mode
			if (mCurrentControls != mControlsEditor) {
				mActions.removeView(mCurrentControls);
				mActions.addView(mControlsEditor);
				mCurrentControls = mControlsEditor;
			}
			break;
		default:
			break; 
		}
	}
	
	public	void	setProgressBarVisibility(int state)
	{
		// Only the web-view group contains a progress view, so calls in any other mode are
		// ignored.
		if (mMode == MODE_WEB_VIEW && mCurrentControls == mControlsWebView) {
			View progress = mCurrentControls.findViewById(R.id.topbar_progress);
			if (progress != null) {
				progress.setVisibility(state);
			}
		}
	}
	
	/**
	 * Reports the web-view progress visibility, or GONE whenever that group is not showing or
	 * lacks the view.
	 */
	public	int		getProgressBarVisibility()
	{
		if (mMode == MODE_WEB_VIEW && mCurrentControls == mControlsWebView) {
			View progress = mCurrentControls.findViewById(R.id.topbar_progress);
			if (progress != null) {
				return progress.getVisibility();
			}
		}
		return View.GONE;
	}
	
	/**
	 * Has effect only while the editor group is showing; disabling also swaps the save label to
	 * its saving text, and enabling restores it.
	 */
	public	void	setEditorButtonsEnabled(boolean enabled)
	{
		if (mControlsEditor != null && mCurrentControls == mControlsEditor) {
			mControlsEditor.findViewById(R.id.topbar_scan).setEnabled(enabled);
			mControlsEditor.findViewById(R.id.topbar_attach).setEnabled(enabled);
	
			Button save = (Button) mControlsEditor.findViewById(R.id.topbar_save);
			save.setEnabled(enabled);
			save.setText(enabled ? R.string.note_edit_save_button : R.string.note_edit_save_button_saving);
		}
	}
	
	private Animation createSyncAnimation()
	{
		// Spins the view a full turn around its own centre; with a 1500 ms duration, a linear
		// interpolator and infinite repeats it turns at a steady 240 degrees per second until its
		// repeat count is lowered.
		Animation syncAnimation = new RotateAnimation(
		    0, 360,
		    Animation.RELATIVE_TO_SELF, 0.5f,
		    Animation.RELATIVE_TO_SELF, 0.5f
		);
		syncAnimation.setDuration(1500);
		syncAnimation.setInterpolator(new LinearInterpolator());
		syncAnimation.setRepeatCount(Animation.INFINITE);
		syncAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// Looks up the sync button in the controls current at the moment the animation
				// ends and makes it tappable again.
				View sync = mCurrentControls.findViewById(R.id.topbar_sync);
				if (sync != null) {
					sync.setAnimation(null);
					sync.setFocusable(true);
					sync.setClickable(true);
				}
			}
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationStart(Animation animation) { }
		});
		return syncAnimation;
	}
	
	/**
	 * Expects init to have run so mCurrentControls is set; modes without a sync button are left
	 * alone. Syncing with no animation running locks and spins the button, and stopping with one
	 * running lets it end.
	 */
	public void updateSyncIndication(boolean syncing)
	{
		View sync = mCurrentControls.findViewById(R.id.topbar_sync);
		if (sync != null) {
			Animation anim = sync.getAnimation();
			if (syncing && anim == null) {
				sync.setFocusable(false);
				sync.setClickable(false);
				sync.startAnimation(createSyncAnimation());
			} else if (!syncing && anim != null) {
				// Dropping the repeat count to zero lets the current turn finish instead of
				// cutting it off, after which onAnimationEnd restores the button.
				anim.setInterpolator(new LinearInterpolator());
				anim.setRepeatCount(0);
			}
		}
	}

	public void onClick(View v)
	{
		// only the logo responds to regular taps
		if (v == mLogo) {
			// Dashboard mode and unknown modes ignore the tap; list and viewer modes return to the
			// dashboard, and the editor hands the decision to its handler.
			switch (mMode) {
			case MODE_NOTE_LIST:
			case MODE_TAG_LIST:
			case MODE_NOTE_VIEW:
			case MODE_WEB_VIEW:
				Intent intent = new Intent("com.obnonor.notes.Notes.action.DASHBOARD", null, getContext(), Notes.class);
				// CLEAR_TOP brings an existing dashboard activity forward and closes the
				// activities above it instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getContext().startActivity(intent);
				trackEvent("CatchActionBar", "Home", 0);
				break;
			case MODE_EDITOR:
				mHandler.sendEmptyMessage(0);
				trackEvent("CatchActionBar", "Home", 0);
				break;
			}
		}
	}
	
	/**
	 * Starts a user-initiated sync only when none is already running, sync is enabled (default
	 * true), a network is active, and the policy is "any" (the default) or the network is Wi-Fi.
	 * Returns true only when startService found the service, and false for every other path.
	 */
	private	boolean	onClickedSync()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (prefs.getBoolean("sync_service_syncing", false) == false &&
			prefs.getBoolean("noteprefs_sync_enabled", true) == true && cm != null &&
			cm.getActiveNetworkInfo() != null &&
			("any".equals(prefs.getString("noteprefs_sync_policy", "any")) ||
			 cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI)) {
			
			// Signed-out users get dialog 3 instead of a sync, and the method still returns false.
			if (CatchAccountPrefs.getInstance(getContext()).isSignedIn()) {
				trackEvent("CatchActionBar", "Sync", 0);
				Intent syncIntent = new Intent(getContext(), SyncService.class);
				syncIntent.setAction("com.obnonor.intent.action.SYNC");
				syncIntent.putExtra("com.obnonor.intent.extra.SYNC_USER_INITIATED", true);
				return getContext().startService(syncIntent) != null;
			} else {
				CatchDialogFragment dialog = CatchDialogFragment.newInstance(3);
				dialog.show(mActivity.getSupportFragmentManager(), "dialog");
				trackEvent("CatchActionBar", "SyncNoAccount", 0);
			}
		} else {
			// Explains the first failed condition with a toast. For example, policy "wifi" on a
			// mobile network produces the no-Wi-Fi toast. When the only failing condition is a
			// sync already running, nothing is shown.
			if (prefs.getBoolean("noteprefs_sync_enabled", true) == false) {
				Toast.makeText(getContext(), R.string.toast_sync_disabled, Toast.LENGTH_LONG).show();
			} else if (cm != null && cm.getActiveNetworkInfo() == null) {
				Toast.makeText(getContext(), R.string.toast_no_network, Toast.LENGTH_SHORT).show();
			} else if ("any".equals(prefs.getString("noteprefs_sync_policy", "any")) == false && cm != null &&
					cm.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
				Toast.makeText(getContext(), R.string.toast_sync_no_wifi, Toast.LENGTH_LONG).show();
			}
		}
		
		return false;
	}
	
	/**
	 * The page given to init is sent as the first argument, so the same category and action are
	 * grouped by screen; nothing is sent unless both the tracker and the page are set.
	 */
	private void trackEvent(String category, String action, int value)
	{
		if (mTracker != null && mTrackerPage != null) {
			mTracker.trackEvent(mTrackerPage, category, action, value);
		}
	}
}
