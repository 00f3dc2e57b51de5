/*
 * Lets the user pick, create or view a shared space, see its contributors and unclaimed invites,
 * and send email invites to it. Launch extras or saved state fill the fields, and computeSpaceMode
 * and updateViewState turn them into a screen layout. The spinner loader then fills the space list
 * in updateFromLoader, where createSpace is reset from the data and any deferred selection is
 * re-posted. Each selection restarts the contributor loader, whose rows feed populateContributors
 * and populatePendingContributors. resolveSpaceId is the one place that decides the current space,
 * and the contributor query, invite sending, contact picking and the done action all read it.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.Invite;
import com.lorrebex.metrics.MPWrapper;
import com.obnonor.notes.CreateSpace;
import com.obnonor.notes.R;
import com.obnonor.notes.provider.StreamContributorsContract;
import com.obnonor.notes.provider.StreamsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class PeopleManager extends SherlockFragment implements LoaderManager.LoaderCallbacks, TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Each EXTRA key doubles as a launch-intent extra name and a saved-state key, so
     * onActivityCreated reads the same names from either source.
     */
    private static final String EXTRA_CREATE_SPACE = "com.lorrebex.nova.People.extra.CREATE_SPACE";
    private static final String EXTRA_SPACE_ID = "com.lorrebex.nova.People.extra.SPACE_ID";
    private static final String EXTRA_SPACE_NAME = "com.lorrebex.nova.People.extra.SPACE_NAME";
    private static final String EXTRA_CHECKLIST_NOTE_ID = "com.lorrebex.nova.People.extra.CHECKLIST_NOTE_ID";
    private static final String EXTRA_SPACE_IS_MINE = "com.lorrebex.nova.People.extra.SPACE_IS_MINE";
    private static final String EXTRA_SPACE_ID_FROM_SPINNER = "com.lorrebex.nova.People.extra.SPACE_ID_FROM_SPINNER";
    private static final String EXTRA_SPACE_POS_FROM_SPINNER = "com.lorrebex.nova.People.extra.SPACE_POS_FROM_SPINNER";

    /**
     * Loader ids; updateFromLoader and onLoaderReset switch on these to route each cursor.
     */
    private static final int LOADER_SPINNER = 0;
    private static final int LOADER_CONTRIBUTORS = 1;

    // Activity request codes
    private static final int PICK_CONTACT_EMAIL = 451;
    /**
     * Request code for the space-creation screen, launched from the space button and from the
     * spinner's -1 item.
     */
    private static final int CREATE_SPACE = 452;

    /**
     * The only message code handled by handleSpaceSelection; any other code makes it return false.
     */
    private static final int MESSAGE_SELECT_SPACE = 1;

    /**
     * Dialog ids passed to CatchDialogFragment.newInstance.
     */
    private static final int DIALOG_FUNCTION_RESTRICTION = 14;
    private static final int DIALOG_ABOUT_STREAMS = 22;

    // Screen layouts, derived from the launching intent or saved state
    private static final int SPACE_MODE_CREATE_SPACE = 0;
    /**
     * Modes 1 to 3 come from launch state with an existing space id or a checklist note;
     * computeSpaceMode shows which inputs select each.
     */
    private static final int SPACE_MODE_NO_CHECKLIST = 1;
    private static final int SPACE_MODE_CHECKLIST_NO_SPACE = 2;
    private static final int SPACE_MODE_CHECKLIST_WITH_SPACE = 3;
    private static final int SPACE_MODE_CREATE_SPACE_CHECKLIST = 4;
    /**
     * Default mode when there is no createSpace flag, no checklist note and no usable space id.
     */
    private static final int SPACE_MODE_ALL_SPACES = 5;

    /**
     * Columns requested by the spinner loader, with "streams._id != 1" filtering out the row with
     * id 1.
     */
    public static final String[] STREAM_PROJECTION = {"_id", "stream_name", "stream_contributor_count", "stream_created_by"};
    /**
     * Contributor columns; user_isnt_me is 0 for the current user's row, which
     * populateContributors uses to tell "me" apart.
     */
    public static final String[] CONTRIBUTOR_PROJECTION = {"_id", "user_name", "user_id",
            "user_isnt_me"};

    /**
     * View references are set in onCreateView and stay valid only while the view exists.
     */
    private View topContainer;
    private TextView headingInvite;
    private TextView topBlurb;
    private Spinner spaceSpinner;
    private Button spaceButton;
    private TextView spaceText;

    private View bottomContainer;
    private TextView bottomBlurb;
    private View aboutChecklists;
    private TextView aboutChecklistsHeading;
    private TextView contactHeaderText;
    private EditText emailField;
    /**
     * Package-visible so code outside this class in the package can reach the send button.
     */
    ImageButton sendInviteButton;
    private ImageButton pickContactButton;

    private TextView contributorsHeaderText;
    private LinearLayout contributorsList;
    private TextView pendingContributorsHeaderText;
    private LinearLayout pendingContributorsList;
    /**
     * Raw list read as Invite objects by populatePendingContributors; when null or empty, the
     * pending section is hidden.
     */
    List invites;

    /**
     * Null until the spinner loader returns at least one row, and again after a reset or an empty
     * result; every reader checks for null first.
     */
    private StreamSpinnerAdapter spaceAdapter;
    /**
     * Seeded from the launch or saved state, but overwritten by every non-null spinner cursor:
     * false when spaces exist, true when the cursor is empty.
     */
    private boolean createSpace;
    /**
     * -1 means no space was given at launch; resolveSpaceId only trusts values above 1 and
     * otherwise falls back to the spinner.
     */
    private long spaceId = -1;
    private String spaceName;
    private boolean spaceIsMine = false;
    /**
     * Spinner position restored from saved state; updateFromLoader applies it once when it fits
     * the adapter, then sets it back to -1.
     */
    private int spinnerPosition = -1;
    /**
     * Any value above -1 marks the checklist flow, which changes the mode, the blurbs and the done
     * action.
     */
    private long checklistNoteId = -1;
    /**
     * A space id waiting for the spinner to contain it; -1 means nothing is pending. It is set in
     * handleSpaceSelection and taken with getAndSet(-1) after each spinner load.
     */
    private AtomicLong pendingSpaceId = new AtomicLong(-1);

    private final Pattern EMAIL_PATTERN = Pattern.compile("^[^@ ]+@([^@. ]+\\.)*[^@. ]+$");

    MPWrapper metrics;
    /**
     * Starts at -1, which matches no mode, so the first updateViewState always applies a full
     * layout.
     */
    int spaceMode = -1;
    /**
     * True when the account is not registered; inviting and contact picking then only show the
     * restriction dialog.
     */
    private boolean restricted;

    /**
     * Kept so loadSpaces can tell whether an earlier task is still pending or running.
     */
    private ContributorLoadTask spaceLoadTask;

    /**
     * Delivers space-selection requests as messages, so a selection can be requested before the
     * spinner is ready.
     */
    protected Handler handler = new PeopleMessageHandler(this);

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The loader callbacks are raw-typed, so the result is cast to Cursor here and handled in
        // updateFromLoader.
        updateFromLoader(loader, (Cursor)cursor);
    }

    public PeopleManager() {
        super();
        // Without this the fragment's options menu callbacks are not invoked, and the done and
        // about items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.nova_people_fragment, container, false);

        topContainer = rootView.findViewById(R.id.people_top_container);
        headingInvite = (TextView)rootView.findViewById(R.id.people_heading_invite);
        topBlurb = (TextView)rootView.findViewById(R.id.people_top_blurb);
        spaceSpinner = (Spinner)rootView.findViewById(R.id.space_spinner);
        spaceButton = (Button)rootView.findViewById(R.id.space_button);
        spaceText = (TextView)rootView.findViewById(R.id.space_text);
        aboutChecklists = rootView.findViewById(R.id.people_about_checklists);
        aboutChecklistsHeading = (TextView)rootView.findViewById(R.id.people_about_checklists_heading);

        bottomContainer = rootView.findViewById(R.id.people_bottom_container);
        bottomBlurb = (TextView)rootView.findViewById(R.id.people_bottom_blurb);
        contactHeaderText = (TextView)rootView.findViewById(R.id.people_contact_header_text);
        emailField = (EditText)rootView.findViewById(R.id.enter_email);
        sendInviteButton = (ImageButton)rootView.findViewById(R.id.send_invite);
        pickContactButton = (ImageButton)rootView.findViewById(R.id.pick_contact);

        contributorsHeaderText = (TextView)rootView.findViewById(R.id.people_contributors_header_text);
        contributorsList = (LinearLayout)rootView.findViewById(R.id.contributors_list);

        pendingContributorsHeaderText = (TextView)rootView.findViewById(R.id.people_pending_contributors_header_text);
        pendingContributorsList = (LinearLayout)rootView.findViewById(R.id.pending_contributors_list);

        // Attach listeners
        spaceSpinner.setOnItemSelectedListener(this);
        spaceButton.setOnClickListener(this);
        sendInviteButton.setOnClickListener(this);
        pickContactButton.setOnClickListener(this);
        emailField.setOnClickListener(this);
        emailField.addTextChangedListener(this);
        // Editor actions on the email field are handled by a separate listener that holds a
        // reference to this fragment.
        emailField.setOnEditorActionListener(new InviteEditorActionListener(this));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // metrics is set only here, so it stays null if the fragment is torn down before this
        // point; onDestroy checks for that.
        metrics = MPWrapper.getInstance(getActivity());
        restricted = !AccountPrefs.from(getActivity()).isRegistered();

        // A fresh start reads the launch intent; a recreation reads the saved bundle, which also
        // carries the spinner position.
        if (savedInstanceState == null) {
            createSpace = getActivity().getIntent().getBooleanExtra(EXTRA_CREATE_SPACE, false);
            spaceId = getActivity().getIntent().getLongExtra(EXTRA_SPACE_ID, -1);
            spaceName = getActivity().getIntent().getStringExtra(EXTRA_SPACE_NAME);
            checklistNoteId = getActivity().getIntent().getLongExtra(EXTRA_CHECKLIST_NOTE_ID, -1);
            spaceIsMine = getActivity().getIntent().getBooleanExtra(EXTRA_SPACE_IS_MINE, false);
        } else {
            createSpace = savedInstanceState.getBoolean(EXTRA_CREATE_SPACE, false);
            spaceId = savedInstanceState.getLong(EXTRA_SPACE_ID, -1);
            spaceName = savedInstanceState.getString(EXTRA_SPACE_NAME);
            checklistNoteId = savedInstanceState.getLong(EXTRA_CHECKLIST_NOTE_ID, -1);
            spaceIsMine = savedInstanceState.getBoolean(EXTRA_SPACE_IS_MINE, false);
            spinnerPosition = savedInstanceState.getInt(EXTRA_SPACE_POS_FROM_SPINNER, -1);
        }

        // Only the focus and the enabled state are changed here, so the field still takes taps and
        // onClick can show the restriction dialog.
        if (restricted) {
            emailField.setFocusable(false);
            sendInviteButton.setEnabled(false);
        }

        // Below API 14 the section headings are upper-cased in code with the default locale.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Locale locale = Locale.getDefault();
            contactHeaderText.setText(contactHeaderText.getText().toString().toUpperCase(locale));
            aboutChecklistsHeading.setText(aboutChecklistsHeading.getText().toString().toUpperCase(locale));
        }

        // Lays out the screen from the intent or saved fields before any loader data exists, so
        // the first frame already matches the mode.
        updateViewState();

        // Both loaders are started here; the contributor query is rebuilt later through
        // restartLoader whenever the selection changes.
        getLoaderManager().initLoader(LOADER_SPINNER, null, this);
        getLoaderManager().initLoader(LOADER_CONTRIBUTORS, null, this);

        // Starts the background task as well as the loaders; loadSpaces avoids starting a second
        // copy while one is unfinished.
        loadSpaces();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Fields are written under the same keys onActivityCreated reads back.
        outState.putBoolean(EXTRA_CREATE_SPACE, createSpace);
        outState.putLong(EXTRA_SPACE_ID, spaceId);
        outState.putLong(EXTRA_CHECKLIST_NOTE_ID, checklistNoteId);
        outState.putString(EXTRA_SPACE_NAME, spaceName);
        outState.putBoolean(EXTRA_SPACE_IS_MINE, spaceIsMine);

        // The spinner choice is saved only when its item id is above -1, so placeholder rows with
        // negative ids are not restored.
        if (spaceSpinner != null && spaceAdapter != null) {
            int spinnerPos = spaceSpinner.getSelectedItemPosition();
            long sid = spaceAdapter.getItemId(spinnerPos);
            if (sid > -1) {
                outState.putLong(EXTRA_SPACE_ID_FROM_SPINNER, sid);
                outState.putInt(EXTRA_SPACE_POS_FROM_SPINNER, spinnerPos);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the spinner sits at position 0, the space list is queried again.
        if (spaceSpinner != null && spaceSpinner.getSelectedItemPosition() == 0) {
            getLoaderManager().restartLoader(LOADER_SPINNER, null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sends any queued metrics events before the fragment goes away.
        if (metrics != null) {
            metrics.flush();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the done and about items defined in the menu resource.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.nova_people_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_item_done:
                // The note is added only in the checklist flow and only when the resolved id is
                // above 1. With createSpace true, resolveSpaceId returns 1, so no task runs. The
                // activity finishes in every case.
                if (checklistNoteId > -1) {
                    long sid = resolveSpaceId();
                    if (sid > 1) {
                        AddNoteToStreamTask addNoteToStreamTask = new AddNoteToStreamTask(this, getActivity());
                        // The task receives the note id first and the space id second.
                        addNoteToStreamTask.execute(checklistNoteId, sid);
                    }
                }
                getActivity().finish();
                break;
            case R.id.menu_item_about:
                // Showing a dialog can throw IllegalStateException once the fragment state is
                // saved; the tap is then ignored instead of crashing.
                try {
                    CatchDialogFragment.newInstance(DIALOG_ABOUT_STREAMS).show(getFragmentManager(), "dialog");
                } catch (IllegalStateException ex) {
                    // ignore
                }
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    /**
     * Sets the field's text, moves the cursor to the end only when the field has focus, and hides
     * the soft keyboard when the new text is null or empty.
     */
    public void setEmailText(CharSequence email) {
        emailField.setText(email);
        if (emailField.hasFocus()) {
            emailField.setSelection(emailField.length());
        }
        if (email == null || email.length() == 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case (PICK_CONTACT_EMAIL):
                // The picked contact's URI must be present; its last path segment is passed to the
                // email-loading task as the lookup key, together with the current space id.
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                    metrics.trackEvent("Space Invitation Contact Picked", null);
                    String contactLookupKey = intent.getData().getLastPathSegment();
                    if (contactLookupKey != null) {
                        new LoadContactEmailsTask(this, getActivity(), resolveSpaceId()).execute(new String[]{contactLookupKey});
                    }
                }
                break;
            case (CREATE_SPACE):
                // The new space's id is parsed from the returned URI and selected through the
                // handler, because the spinner may not list the new space yet. A URI that does not
                // parse is ignored.
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                    metrics.trackEvent("Create New Space - Invite", null);
                    try {
                        long sid = ContentUris.parseId(intent.getData());
                        selectSpaceAsync(sid);
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == spaceButton) {
            // The source extra tells the creation screen where it was opened from: "Checklist" in
            // the create-with-checklist mode, otherwise "PeopleManager".
            Intent intent = new Intent(view.getContext(), CreateSpace.class);
            String source = "PeopleManager";
            if (spaceMode == SPACE_MODE_CREATE_SPACE_CHECKLIST) {
                source = "Checklist";
            }
            intent.putExtra("com.obnonor.notes.CreateSpace.extra.SOURCE", source);
            startActivityForResult(intent, CREATE_SPACE);
        } else if (view == pickContactButton) {
            if (restricted) {
                try {
                    CatchDialogFragment.newInstance(DIALOG_FUNCTION_RESTRICTION).show(getFragmentManager(), "dialog");
                } catch (IllegalStateException ex) {
                    // ignore
                }
            } else {
                final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Asks the system to clear the picker from the task when the task is reset.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                try {
                    startActivityForResult(intent, PICK_CONTACT_EMAIL);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(view.getContext(), R.string.toast_no_activity_found, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (view == sendInviteButton) {
            if (restricted) {
                try {
                    CatchDialogFragment.newInstance(DIALOG_FUNCTION_RESTRICTION).show(getFragmentManager(), "dialog");
                } catch (IllegalStateException ex) {
                    // ignore
                }
            } else {
                // Only non-empty trimmed text is sent. The host activity must implement
                // PeopleCallback, or the cast fails with ClassCastException.
                String email = emailField.getText().toString().trim();
                if ((email != null) && (email.length() > 0)) {
                    new InviteSendTask(getActivity(), (PeopleCallback)getActivity(), resolveSpaceId(), "email", metrics).execute(email);
                }
            }
        } else if (view == emailField) {
            // The tap is tracked even for restricted users, before the restriction dialog is
            // shown.
            metrics.trackEvent("Space Invitation Email Start", null);
            if (restricted) {
                try {
                    CatchDialogFragment.newInstance(DIALOG_FUNCTION_RESTRICTION).show(getFragmentManager(), "dialog");
                } catch (IllegalStateException ex) {
                    // ignore
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        // Item ids choose the branch. -2 is the "no space selected" row, which hides the invite
        // area; -1 opens space creation; any other id is a real space whose name and heading are
        // shown.
        if (id == -2) {
            // The checklist modes get checklist wording and the checklist explanation in the
            // placeholder state.
            boolean isChecklist = spaceMode == SPACE_MODE_CREATE_SPACE_CHECKLIST ||
                    spaceMode == SPACE_MODE_CHECKLIST_NO_SPACE ||
                    spaceMode == SPACE_MODE_CHECKLIST_WITH_SPACE;
            topBlurb.setText(isChecklist
                    ? R.string.nova_people_blurb_checklist_no_space_selected
                    : R.string.nova_people_blurb_no_space_selected);
            topBlurb.setVisibility(View.VISIBLE);
            bottomBlurb.setVisibility(View.GONE);
            aboutChecklists.setVisibility(isChecklist ? View.VISIBLE : View.GONE);
            bottomContainer.setVisibility(View.GONE); // hide content
            contributorsHeaderText.setText(null);
        } else if (id == -1) {
            Intent intent = new Intent(getActivity(), CreateSpace.class);
            intent.putExtra("com.obnonor.notes.CreateSpace.extra.SOURCE", "PeopleManager");
            startActivityForResult(intent, CREATE_SPACE);
        } else {
            topBlurb.setVisibility(View.GONE);
            bottomBlurb.setVisibility(View.GONE);
            aboutChecklists.setVisibility(View.GONE);
            // The name is kept in spaceName so populateContributors can reuse it for the heading
            // after the contributor query returns.
            spaceName = spaceAdapter.getItem(position).name;
            contributorsHeaderText.setText(getString(R.string.nova_people_contributors_heading, spaceName));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contributorsHeaderText.setText(contributorsHeaderText.getText().toString().toUpperCase(Locale.getDefault()));
            }
            bottomContainer.setVisibility(View.VISIBLE);
            metrics.trackEvent("Space Invitation Space Selected", null);
        }
        // Runs for every branch: onCreateLoader reads resolveSpaceId, which now reflects the new
        // spinner item, so the contributor list follows the selection. For the -2 row the resolved
        // id is -1, which the query maps to stream 0.
        getLoaderManager().restartLoader(LOADER_CONTRIBUTORS, null, this);
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {
        /* NO-OP */
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        /* NO-OP */
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        /* NO-OP */
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The button is enabled for empty text or a full address match. Empty text is allowed here
        // because onClick itself refuses to send an empty address.
        if (editable.length() == 0 || EMAIL_PATTERN.matcher(editable.toString().trim()).matches()) {
            sendInviteButton.setEnabled(true);
        } else {
            sendInviteButton.setEnabled(false);
        }
    }

    /**
     * Resolution order is createSpace (returns 1), then a launch or saved spaceId above 1, then
     * the spinner's current item id if it is above -1, and -1 otherwise. For example, spaceId 0
     * with the spinner on item 42 gives 42.
     */
    final long resolveSpaceId() {
        if (createSpace)
            return 1;
        if (spaceId > 1)
            return spaceId;
        if (spaceSpinner != null && spaceAdapter != null) {
            int position = spaceSpinner.getSelectedItemPosition();
            long mode = spaceAdapter.getItemId(position);
            if (mode > -1) {
                return mode;
            }
        }

        return -1;
    }

    /**
     * Only the creator may manage contributors: false while creating, true when launched as owner,
     * otherwise the selected spinner item's createdByMe flag.
     */
    private boolean canManageContributors() {
        if (createSpace)
            return false;
        if (spaceIsMine)
            return true;
        if (spaceSpinner != null && spaceAdapter != null) {
            int position = spaceSpinner.getSelectedItemPosition();
            return spaceAdapter.getItem(position).createdByMe;
        }
        return false;
    }

    /**
     * Examples: createSpace with note 7 gives CREATE_SPACE_CHECKLIST; spaceId 5 with note -1 gives
     * NO_CHECKLIST; spaceId 5 with note 7 gives CHECKLIST_WITH_SPACE; spaceId 0 with no note gives
     * ALL_SPACES; spaceId -1 with note 7 gives CHECKLIST_NO_SPACE.
     */
    private int computeSpaceMode() {
        int ret = SPACE_MODE_ALL_SPACES;
        if (createSpace) {
            if (checklistNoteId > -1) {
                ret = SPACE_MODE_CREATE_SPACE_CHECKLIST;
            } else {
                ret = SPACE_MODE_CREATE_SPACE;
            }
        } else if (spaceId > -1) {
            if (checklistNoteId  > -1) {
                ret = SPACE_MODE_CHECKLIST_WITH_SPACE;
            } else if (spaceId != 0) {
                ret = SPACE_MODE_NO_CHECKLIST;
            }
        } else {
            if (checklistNoteId  > -1) {
                ret = SPACE_MODE_CHECKLIST_NO_SPACE;
            }
        }
        return ret;
    }

    /**
     * The id is boxed into the message object; handleSpaceSelection unboxes it as a Long.
     */
    public void selectSpaceAsync(long id) {
        handler.sendMessage(Message.obtain(handler, MESSAGE_SELECT_SPACE, id));
    }

    protected boolean handleSpaceSelection(Message message) {
        boolean ret = true;
        switch (message.what) {
            case MESSAGE_SELECT_SPACE:
                // When the spinner does not yet list the id, it is parked in pendingSpaceId, and
                // updateFromLoader re-posts it after the next spinner load. Each re-post that
                // still misses parks it again.
                int spinnerPosition = findSpinnerPosition((Long)message.obj);
                if (spinnerPosition == -1) {
                    pendingSpaceId.set((Long)message.obj);
                } else {
                    spaceSpinner.setSelection(spinnerPosition);
                }
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Scans every row and keeps the last match; -1 means no adapter or no row with that id. It
     * assumes every spinner item is a SpinnerStreamItem.
     */
    private int findSpinnerPosition(long sid) {
        int position = -1;
        if (spaceSpinner.getAdapter() != null) {
            for (int i = 0; i < spaceSpinner.getAdapter().getCount(); i++) {
                if (((SpinnerStreamItem) spaceSpinner.getItemAtPosition(i)).id == sid) {
                    position = i;
                }
            }
        }

        return position;
    }

    private void updateViewState() {
        int resourceId;

        int oldMode = spaceMode;
        int newMode = computeSpaceMode();
        // Visibility is rewritten only on a mode change, so a repeated call leaves the state set
        // by onItemSelected and populateContributors alone; pending invites are still refreshed
        // every time.
        if (oldMode != newMode) {
            spaceMode = newMode;
            switch (spaceMode) {
                case SPACE_MODE_CREATE_SPACE:
                // Both create modes hide the spinner and the invite area and show only the create
                // button with a blurb; the checklist explanation appears only in the checklist
                // variant.
                case SPACE_MODE_CREATE_SPACE_CHECKLIST:
                    topContainer.setVisibility(View.GONE);
                    bottomContainer.setVisibility(View.GONE);
                    headingInvite.setVisibility(View.GONE);
                    topBlurb.setVisibility(View.GONE);
                    bottomBlurb.setText(spaceMode == SPACE_MODE_CREATE_SPACE
                            ? R.string.nova_people_blurb_needs_create
                            : R.string.nova_people_blurb_checklist_needs_create);
                    bottomBlurb.setVisibility(View.VISIBLE);
                    aboutChecklists.setVisibility(spaceMode == SPACE_MODE_CREATE_SPACE_CHECKLIST ? View.VISIBLE : View.GONE);
                    spaceSpinner.setVisibility(View.GONE);
                    spaceButton.setVisibility(View.VISIBLE);
                    spaceText.setVisibility(View.GONE);
                    spaceText.setText(null);
                    break;
                case SPACE_MODE_NO_CHECKLIST:
                // A fixed space replaces the spinner with its name as static text and shows the
                // invite area at once.
                case SPACE_MODE_CHECKLIST_WITH_SPACE:
                    resourceId = R.string.nova_people_heading_space;
                    if (spaceMode != SPACE_MODE_NO_CHECKLIST) {
                        resourceId = R.string.nova_people_heading_checklist;
                    }
                    headingInvite.setText(resourceId);
                    headingInvite.setVisibility(View.VISIBLE);
                    topBlurb.setVisibility(View.GONE);
                    spaceSpinner.setVisibility(View.GONE);
                    spaceButton.setVisibility(View.GONE);
                    spaceText.setText(spaceName);
                    spaceText.setVisibility(View.VISIBLE);
                    bottomBlurb.setVisibility(View.GONE);
                    aboutChecklists.setVisibility(View.GONE);
                    bottomContainer.setVisibility(View.VISIBLE);
                    topContainer.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        headingInvite.setText(headingInvite.getText().toString().toUpperCase(Locale.getDefault()));
                    }
                    break;
                case SPACE_MODE_CHECKLIST_NO_SPACE:
                // Spinner modes keep the invite area hidden until onItemSelected picks a real
                // space.
                case SPACE_MODE_ALL_SPACES:
                    bottomContainer.setVisibility(View.GONE);
                    resourceId = R.string.nova_people_heading_space;
                    if (spaceMode != SPACE_MODE_ALL_SPACES) {
                        resourceId = R.string.nova_people_heading_checklist;
                    }
                    headingInvite.setText(resourceId);
                    headingInvite.setVisibility(View.VISIBLE);
                    topBlurb.setVisibility(View.GONE);
                    spaceSpinner.setVisibility(View.VISIBLE);
                    spaceButton.setVisibility(View.GONE);
                    spaceText.setText(null);
                    spaceText.setVisibility(View.GONE);
                    bottomBlurb.setVisibility(View.GONE);
                    aboutChecklists.setVisibility(View.GONE);
                    topContainer.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        headingInvite.setText(headingInvite.getText().toString().toUpperCase(Locale.getDefault()));
                    }
                    break;
                default:
            }
        }

        populatePendingContributors();
    }
    private void populateContributors(Cursor contributorsCursor) {
        // Cleared first, so each cursor rebuilds the list from scratch without duplicates.
        contributorsList.removeAllViews();

        // A null or empty cursor hides the whole bottom section, including the email field, and
        // not just the list.
        if (contributorsCursor == null || contributorsCursor.getCount() == 0) {
            bottomContainer.setVisibility(View.GONE);
            contributorsHeaderText.setText(null);
            contributorsHeaderText.setVisibility(View.GONE);
            contributorsList.setVisibility(View.GONE);
        } else {
            contributorsHeaderText.setText(getString(R.string.nova_people_contributors_heading, spaceName));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                contributorsHeaderText.setText(contributorsHeaderText.getText().toString().toUpperCase(Locale.getDefault()));
            }
            contributorsHeaderText.setVisibility(View.VISIBLE);
            contributorsList.setVisibility(View.VISIBLE);

            if (contributorsCursor.moveToFirst()) {
                // Fill out first separator view
                {
                    // A thin colored separator is added above the first row.
                    View separator = new View(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.nova_people_contributor_list_top_separator_height));

                    separator.setBackgroundColor(getResources().getColor(R.color.nova_people_contributor_separator));
                    contributorsList.addView(separator, params);
                }

                // Create views for contributors
                int nameColumn = contributorsCursor.getColumnIndex("user_name");
                int idColumn = contributorsCursor.getColumnIndex("_id");
                int userIdColumn = contributorsCursor.getColumnIndex("user_id");
                int meColumn = contributorsCursor.getColumnIndex("user_isnt_me");
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                boolean canManage = canManageContributors();
                AccountPrefs prefs = AccountPrefs.from(getActivity());

                do {
                    long cid = contributorsCursor.getLong(idColumn);
                    String userId = contributorsCursor.getString(userIdColumn);
                    // Rows sorted by user_isnt_me ASC put the current user, with value 0, first.
                    boolean isMe = contributorsCursor.getInt(meColumn) == 0;

                    View contributorView = inflater.inflate(R.layout.nova_contributor_list_item, contributorsList, false);

                    // The current user's row shows the account username when registered, otherwise
                    // a generic "me" string; other rows use the stored name.
                    String userName = isMe
                            ? prefs.isRegistered() ? prefs.username : getString(R.string.user_name_me)
                            : contributorsCursor.getString(nameColumn);
                    ((TextView) contributorView.findViewById(R.id.contributor_name)).setText(userName);

                    Button contributorButton = (Button) contributorView.findViewById(R.id.contributor_button);

                    // An owner's own row keeps an invisible leave button, and others see leave on
                    // their own row. Remove appears on other rows only for owners. INVISIBLE keeps
                    // the row width steady.
                    if (isMe) {
                        contributorButton.setText(getString(R.string.stream_settings_contributor_button_leave));
                        contributorButton.setVisibility(canManage ? View.INVISIBLE : View.VISIBLE);
                    } else {
                        if (canManage) {
                            contributorButton.setText(getString(R.string.stream_settings_contributor_button_remove));
                            contributorButton.setVisibility(View.VISIBLE);
                        } else {
                            contributorButton.setText(null);
                            contributorButton.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Every row gets a listener with the row id and user id, even when its button
                    // is invisible.
                    contributorButton.setOnClickListener(new StreamActionClickListener(this, cid, userId));
                    contributorsList.addView(contributorView);

                } while (contributorsCursor.moveToNext());
            }
        }
    }

    final void populatePendingContributors() {
        // Returns early when the fragment is not attached, because updateViewState can run when
        // there is no activity.
        if (getActivity() == null) {
            return; // no-op - fragment not ready
        }
        pendingContributorsList.removeAllViews();
        long sid = resolveSpaceId();
        // Ids of 1 or below never show pending invites.
        if (sid <= 1 || invites == null || invites.size() == 0) {
            pendingContributorsHeaderText.setVisibility(View.GONE);
            pendingContributorsList.setVisibility(View.GONE);
        } else {
            List realInvites = new ArrayList();
            // Looks up the space's server id; if no row is found, streamId stays "-1", and only
            // invites carrying that same value would match.
            Cursor isCursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(StreamsContract.STREAMS_URI, sid), null, null, null, null);
            String streamId = "-1";
            if (isCursor != null && isCursor.moveToFirst()) {
                streamId = isCursor.getString(isCursor.getColumnIndex("stream_api_id"));
            }
            if (isCursor != null) {
                isCursor.close();
            }

            for (Invite invite : (List<Invite>)invites) {
                // Keeps invites for this space that have not been claimed yet.
                if (invite.streamApiId != null && invite.streamApiId.equals(streamId) && !invite.claimed) {
                    realInvites.add(invite);
                }
            }

            if (realInvites.size() == 0) {
                pendingContributorsHeaderText.setVisibility(View.GONE);
                pendingContributorsList.setVisibility(View.GONE);
            } else {
                // The header text is upper-cased on every call below API 14, which leaves text
                // that is already upper case unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    pendingContributorsHeaderText.setText(pendingContributorsHeaderText.getText().toString().toUpperCase(Locale.getDefault()));
                }
                pendingContributorsHeaderText.setVisibility(View.VISIBLE);
                pendingContributorsList.setVisibility(View.VISIBLE);

                //fill out first separator view
                {
                    View separator = new View(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(R.dimen.nova_people_contributor_list_top_separator_height));

                    separator.setBackgroundColor(getResources().getColor(R.color.nova_people_contributor_separator));
                    pendingContributorsList.addView(separator, params);
                }

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                for (Invite invite : (List<Invite>)realInvites) {
                    View contributorView = inflater.inflate(R.layout.nova_contributor_list_item, contributorsList, false);
                    ((TextView) contributorView.findViewById(R.id.contributor_name)).setText(invite.email);

                    Button contributorButton = (Button) contributorView.findViewById(R.id.contributor_button);
                    contributorButton.setText(getString(R.string.stream_settings_contributor_button_resend_invite));
                    // The email rides in the button's tag, so one listener class can resend for
                    // any row.
                    contributorButton.setTag(invite.email);
                    contributorButton.setOnClickListener(new ResendInviteClickListener(this));

                    pendingContributorsList.addView(contributorView);
                }
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;

        switch (id) {
            case LOADER_SPINNER:
                // Lists every stream except id 1 through the application context.
                loader = new CursorLoader(getActivity().getApplicationContext(), StreamsContract.STREAMS_URI, STREAM_PROJECTION, "streams._id != 1", null, null);
                break;
            case LOADER_CONTRIBUTORS:
                long sid = resolveSpaceId();
                // Ids of 1 or below become 0, so the selection never names stream 1 or a negative
                // id.
                if (sid <= 1) {
                    sid = 0; // no space is selected
                }

                String selection = "contributors_stream_id == " + sid;

                loader = new CursorLoader(getActivity(), StreamContributorsContract.STREAM_CONTRIBUTORS_JOINED_URI, CONTRIBUTOR_PROJECTION, selection,
                        null, "user_isnt_me ASC, user_name COLLATE NOCASE ASC");
                break;
        }

        return loader;
    }

    public void updateFromLoader(Loader loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_SPINNER:
                // A non-null cursor clears createSpace, unless it holds no rows, in which case
                // creation mode is forced.
                if (cursor != null) {
                    createSpace = false;
                    // The listener is detached while the adapter is swapped and the old selection
                    // restored, and reattached below.
                    spaceSpinner.setOnItemSelectedListener(null);
                    if (cursor.getCount() > 0) {
                        long id = -1;
                        if (spaceAdapter != null)
                            id = ((SpinnerStreamItem) spaceSpinner.getSelectedItem()).id;

                        spaceAdapter = new StreamSpinnerAdapter(this, getActivity(), cursor);
                        spaceSpinner.setAdapter(spaceAdapter);

                        if (id != -1) {
                            int findPos = findSpinnerPosition(id);
                            if (findPos != -1)
                                spaceSpinner.setSelection(findPos, true);
                        }
                    } else {
                        // There are no spaces
                        spaceAdapter = null;
                        spaceSpinner.setAdapter(null);
                        createSpace = true;
                    }
                }
                spaceSpinner.setOnItemSelectedListener(this);
                // A restored spinner position is applied once, and only when it is within the new
                // adapter's range.
                if (spinnerPosition > -1 && spaceAdapter != null && spinnerPosition < spaceAdapter.getCount()) {
                    spaceSpinner.setSelection(spinnerPosition, true);
                    spinnerPosition = -1;
                }

                // Runs after createSpace may have changed, so the mode and layout follow the
                // loaded data.
                updateViewState();
                // getAndSet clears the pending id before re-posting it, so each load retries it
                // once.
                long pendingSpaceIdTemp = pendingSpaceId.getAndSet(-1);
                if (pendingSpaceIdTemp != -1) {
                    handler.sendMessage(Message.obtain(handler, MESSAGE_SELECT_SPACE, pendingSpaceIdTemp));
                }
                break;
            case LOADER_CONTRIBUTORS:
                populateContributors(cursor);
                // Pending invites are refreshed together with contributors, since both depend on
                // the resolved space.
                populatePendingContributors();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        switch (loader.getId()) {
            case LOADER_SPINNER:
                // Drops the adapter that referenced the old cursor; populateContributors(null)
                // below hides the contributor section.
                spaceAdapter = null;
                spaceSpinner.setAdapter(null);
                break;
            case LOADER_CONTRIBUTORS:
                populateContributors(null);
                break;
        }
    }

    public void loadSpaces() {
        // A new task starts only when none exists or the last one has finished.
        if (spaceLoadTask == null || spaceLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
            spaceLoadTask  = new ContributorLoadTask(this, getActivity());
            spaceLoadTask.execute();
        }
    }
}
