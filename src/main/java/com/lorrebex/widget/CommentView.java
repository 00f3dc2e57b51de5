package com.lorrebex.widget;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.R;
import com.obnonor.notes.fragment.Note;

import java.util.concurrent.RejectedExecutionException;

/**
 * Display data for a single comment
 */
public class CommentView extends FrameLayout implements EditModeListener {

	FragmentActivity activity;
	Note note;
	private String authorName;
	long commentId;
	private long timestamp;
	private boolean mine = false;
	private boolean newComment = false;

	// draft comment means it is not in the db yet and author is user
	boolean isDraft = false;

	/**
	 * set once editing is finished; later edit mode exits are ignored
	 */
	private boolean committed = false;
	
	// text to load once the initial text is known
	String pendingText = null;
	/**
	 * -1 means no cursor position; CommentLayoutListener ignores negative positions.
	 */
	int pendingPosition = -1;
	
	// views
	private LayoutInflater inflater;
	private View view;
	TouchToEditText commentText;
	TextView header;
	/**
	 * Stays null until the text is known, and setPendingText holds text back until then. Drafts
	 * start with "".
	 */
	String initialText;

	// delete button
	ImageButton deleteButton;

	public CommentView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// inflate with a root attaches to this view and returns it, so view is this FrameLayout.
		view = (FrameLayout) inflater.inflate(R.layout.comment, this);
		header = (TextView) view.findViewById(R.id.comment_header);
		commentText = (TouchToEditText) view
				.findViewById(R.id.comment_text);
		deleteButton = (ImageButton) view.findViewById(R.id.delete_comment);

		commentText.setAllowTouchToEdit(false);
		deleteButton.setVisibility(View.GONE);

		deleteButton.setOnClickListener(new CommentDeleteClickListener(this));
		commentText.addEditModeListener(this);
		commentText.getEditText().setOnEditorActionListener(new CommentEditorActionListener(this));
	}

	/**
	 * The older note viewer's form of load: shows the stored comment with its texts at textSize
	 * (sp).
	 */
	public void init(FragmentActivity activity, long commentId, float textSize, GoogleAnalyticsTracker tracker, String tag) {
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		commentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		load(activity, commentId, 0, 1.0F, null, false);
	}

	public void load(FragmentActivity activity, long commentId, long timestamp, float textScale, String authorName, boolean newComment) {
		this.activity = activity;
		note = (Note) this.activity.getSupportFragmentManager().findFragmentById(R.id.note_fragment);
		this.commentId = commentId;
		this.timestamp = timestamp;
		this.authorName = authorName;
		this.newComment = newComment;
		
		// zooming
		header.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				header.getTextSize() * textScale);
		commentText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				commentText.getTextSize() * textScale);

		// A non-negative id is a stored comment loaded in the background. A negative id makes a
		// draft.
		if (this.commentId >= 0) {

			// new comments get a highlighted background
			if (this.newComment) {
				FrameLayout commentBg = (FrameLayout) view
						.findViewById(R.id.comment_background);
				if (commentBg != null) {
					commentBg
							.setBackgroundResource(R.drawable.bg_note_comment_bubble_new);
				}
			}

			// load comment header and text
			try {
				// If the task is rejected, the error is logged and the view keeps no loaded text.
				new NoteCursorTask(this).execute(new Long[] { commentId });
			} catch (RejectedExecutionException e) {
				Log.e(getContext().getString(R.string.app_name),
						"unable to load comment data into view", e);
			}
			
		} else {

			// draft comment
			this.isDraft = true;

			this.initialText = "";
			this.commentText.setAllowTouchToEdit(true);
			deleteButton.setVisibility(View.VISIBLE);

			// draft comments always use user name for header
			AccountPrefs prefs = AccountPrefs.from(this.activity);
			// Registered users see their username; everyone else sees the "me" string.
			String authorHtml = prefs.isRegistered() ? "<b>"
					+ prefs.username + "</b>" : "<b>"
					+ this.activity.getString(R.string.user_name_me) + "</b>";
			header.setText(Html.fromHtml(authorHtml));

			// start editing; a negative position leaves the cursor where it is
			this.editAt(-1);
		}
	}

	/**
	 * Edit mode starts on the next layout pass, and requestLayout makes sure such a pass happens.
	 */
	public void editAt(int position) {
		// start the comment in edit mode
		commentText.getViewTreeObserver().addOnGlobalLayoutListener(
				new CommentLayoutListener(this, position));
		commentText.requestLayout();
	}
	
	/**
	 * The pending text is applied at once if initialText is set; otherwise it is kept for later.
	 */
	public void setPendingText(String pendingText, int pendingPosition) {
		this.pendingText = pendingText;
		this.pendingPosition = pendingPosition;
		
		// if the initial text has been set, go ahead and apply the
		// pending text now
		if (this.initialText != null)
			applyPendingText();
	}
	
	/**
	 * Applies the pending text only once, then clears it.
	 */
	final void applyPendingText() {
		if (pendingText != null) {
			commentText.setText(pendingText);
			editAt(pendingPosition);
			pendingText = null;
		}
	}

	final void finishEdit() {
		// Set before removal, so later edit-mode exits neither save nor finish again.
		this.committed = true;
		if(note != null && note.getCommentList() != null) {
			note.getCommentList().removeComment(this);
		}
	}

	// ----PUBLIC ACCESS

	public TouchToEditText getCommentText() {
		return commentText;
	}

	public long getCommentId() {
		return commentId;
	}

	// edit mode
	final void setIsMine(boolean isMine) {
		this.mine = isMine;
		if (this.mine) {
			commentText.setAllowTouchToEdit(true);
			deleteButton.setVisibility(View.VISIBLE);
		}
	}

	// ----HANDLE EDIT MODE EXIT STATE

	@Override
	public void onEditModeChanged(TouchToEditText sender, boolean isEditing) {
		// On leaving edit mode, changed text is saved and an unchanged draft is removed.
		if (!isEditing && !committed) {
			// save comment if user modified the text
			if (!commentText.getText().toString().equals(initialText))
				new SaveCommentTask(this).execute();

			// unchanged draft comments are finished
			else if (isDraft) {
				finishEdit();
			}
		}
	}

	@Override
	public boolean isInEditMode() {
		return commentText.isEditing();
	}
	
}
