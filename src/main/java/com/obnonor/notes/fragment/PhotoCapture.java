/*
 * Collects a photo for a new note or for attaching to an existing note, from a camera app, a
 * gallery picker, a sketch add-on, or a URI passed in the fragment arguments. onActivityCreated
 * picks the source from saved state or the host intent's action, the launch methods start an
 * external activity with request code 1, 2 or 3, and onActivityResult sends the reply to the
 * matching handler. The photo is held in captureFile for camera captures or captureUri otherwise,
 * and onSaveInstanceState persists it so a recreated fragment can preview or save again. The
 * static attachFromIntent and attachPhoto methods take a returned intent and save the photo to a
 * note in the background behind a progress dialog.
 */
package com.obnonor.notes.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.lorrebex.account.AccountPrefs;
import com.obnonor.notes.NotesApplication;
import com.obnonor.notes.R;
import com.obnonor.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PhotoCapture extends CaptureFragment {

    private ImageView photoView;
    /**
     * File the camera app is asked to write to; set by launchCamera and by state restore, and it
     * wins over captureUri when state is saved.
     */
    File captureFile;
    /**
     * Image location from the gallery, a sketch add-on or the fragment arguments; reset to null
     * when its MIME type can't be determined.
     */
    Uri captureUri;
    /**
     * Where captureUri came from: "photo" for a gallery pick, "sketch" for a sketch add-on result.
     */
    String captureSource;

    /**
     * Starts with an empty arguments bundle, which a caller can fill with "PhotoCapture.data",
     * "PhotoCapture.text" and "Capture.cursor_position" before the fragment is attached.
     */
    public static PhotoCapture newInstance() {
        PhotoCapture result = new PhotoCapture();
        result.setArguments(new Bundle());
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nova_photo_capture_fragment,
                container, false);
        photoView = (ImageView) view.findViewById(R.id.photo);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The location row follows the inherited availability flag, while spaces and tags are
        // always offered.
        setLocationVisible(locationAvailable);
        setSpacesVisible(true);
        setTagsVisible(true);

        final String intentAction = getActivity().getIntent().getAction();
        final NotesApplication app = (NotesApplication) getActivity()
                .getApplication();

        // the capture actions are only checked if we don't have a saved
        // state available
        if (savedInstanceState != null) {
            // A restored file path is checked before a URI; a camera file is previewed again only
            // if it already holds bytes, so an interrupted capture with an empty file shows
            // nothing.
            if (savedInstanceState.containsKey("CaptureFile")) {
                final String pathStr = savedInstanceState
                        .getString("CaptureFile");
                captureFile = new File(pathStr);
                if (captureFile.length() > 0) {
                    new PhotoPreviewTask(this, getActivity()
                            .getApplicationContext(), captureFile, photoView)
                            .execute();
                }
            } else if (savedInstanceState.containsKey("CaptureUri")) {
                captureUri = savedInstanceState.getParcelable("CaptureUri");
                // In autosave mode a restored URI is saved at once instead of being previewed.
                if (!isAutosave()) {
                    new PhotoPreviewTask(this, getActivity()
                            .getApplicationContext(), captureUri, photoView)
                            .execute();
                } else {
                    saveNote();
                }
            }
        } else {
            // The camera action counts only when the application reports a camera; otherwise the
            // remaining checks run and, without argument data, the activity is cancelled.
            if ("com.lorrebex.nova.Capture.action.CAMERA"
                    .equals(intentAction) && app.hasCamera) {
                launchCamera();
            } else if ("com.lorrebex.nova.Capture.action.GALLERY"
                    .equals(intentAction)) {
                launchGallery();
            } else if ("com.lorrebex.nova.Capture.action.SKETCH"
                    .equals(intentAction)) {
                launchSketch();
            } else if (getArguments() != null
                    && getArguments().containsKey("PhotoCapture.data")) {
                captureUri = getArguments().getParcelable("PhotoCapture.data");
                if (getArguments().containsKey("PhotoCapture.text")) {
                    noteEditor
                            .setText(getArguments().getString("PhotoCapture.text"));
                    // The default -1 means no position; for example, position 5 on 3 characters of
                    // text throws, and the editor keeps its default selection.
                    int cursorPosition = getArguments().getInt("Capture.cursor_position", -1);
                    if (cursorPosition > -1) {
                        try {
                            noteEditor.setSelection(cursorPosition);
                        } catch (IndexOutOfBoundsException ex) {
                            // ignore an out-of-range cursor position
                        }
                    }
                }
                if (!isAutosave()) {
                    new PhotoPreviewTask(this, getActivity()
                            .getApplicationContext(), captureUri, photoView)
                            .execute();
                } else {
                    saveNote();
                }
            } else {
                // Neither a known action nor argument data: the host activity finishes as
                // cancelled.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only one value is saved, and the file takes precedence, which matches the restore order
        // in onActivityCreated.
        if (captureFile != null) {
            outState.putString("CaptureFile", captureFile.getAbsolutePath());
        } else if (captureUri != null) {
            outState.putParcelable("CaptureUri", captureUri);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.menu_item_done:
                // Done saves first and then hides the keyboard; the activity null check covers a
                // fragment that is already detached.
                saveNote();

                if (getSherlockActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getSherlockActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean hasText() {
        // Reports content as soon as a photo source exists, regardless of the editor text.
        return captureFile != null || captureUri != null;
    }

    private void launchCamera() {
        final Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // The file is created before launch so its URI can go in EXTRA_OUTPUT; if creation returns
        // null the camera still starts, but handleCameraResult then does nothing because it
        // requires captureFile.
        captureFile = FileUtils.createCaptureFile(getActivity()
                        .getApplicationContext(), "image/jpeg", true
        );

        if (captureFile != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(captureFile));
        }

        try {
            // Request code 1 sends the reply to the camera case of onActivityResult.
            startActivityForResult(cameraIntent, 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.photo_capture_no_camera_app, Toast.LENGTH_LONG)
                    .show();
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();

            // clean up the capture file
            if (captureFile != null) {
                // Removes the file created above when no camera app is available to fill it.
                captureFile.delete();
            }
        }
    }

    private void launchGallery() {
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.setType("image/*");
        galleryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        try {
            // Request code 2 is the gallery case; any image type may be picked.
            startActivityForResult(galleryIntent, 2);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.photo_capture_no_gallery_app, Toast.LENGTH_LONG)
                    .show();
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    private void launchSketch() {
        Intent sketchIntent = null;

        final NotesApplication app = (NotesApplication) getActivity()
                .getApplication();
        // The first sketch add-on found is used; with neither present, sketchIntent stays null and
        // the user is told the add-on is missing.
        if (app.hasSketchHtc) {
            sketchIntent = new Intent(
                    "com.lorrebex.sketch.htc.action.SKETCH");
        } else if (app.hasSketchSamsung) {
            AccountPrefs accountPrefs = AccountPrefs.from(getActivity());
            sketchIntent = new Intent(
                    "com.lorrebex.sketch.samsung.action.SKETCH");
            // This add-on also receives the account level read from AccountPrefs.
            sketchIntent.putExtra(
                    "com.lorrebex.sketch.samsung.extra.ACCOUNT_LEVEL",
                    accountPrefs.accountLevel);
        }

        boolean handled = false;

        if (sketchIntent != null) {
            try {
                // Request code 3; any exception from the launch, not only
                // ActivityNotFoundException, leaves handled false.
                startActivityForResult(sketchIntent, 3);
                handled = true;
            } catch (Exception ex) {
                // noop, fall through to below handling that informs the user
                // the add-on is not available
            }
        }

        if (!handled) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.toast_no_sketch_add_on, Toast.LENGTH_LONG).show();
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request codes used by the three launch methods; a result other than OK
        // for any of them cancels and finishes the host.
        switch (requestCode) {
            // Camera
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    handleCameraResult(data);
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
                break;

            // Photo Gallery
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // an OK result may come back without any data
                    if (data != null) {
                        handleGalleryResult(data);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.toast_no_gallery_image,
                                Toast.LENGTH_LONG).show();
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
                break;

            // Sketch result handling
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // An OK sketch result with no data is left as is: the fragment neither
                        // previews nor finishes.
                        handleSketchResult(data);
                    }
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void handleCameraResult(Intent data) {
        // Does nothing if the fragment is detached or no capture file was created.
        if (getActivity() != null && captureFile != null) {
            final Activity ctx = getActivity();

            // if the camera didn't write the capture file, fall back to the
            // bitmap returned in the "data" extra and write it out here
            if (captureFile.length() == 0) {
                if (data != null && data.hasExtra("data")) {
                    try {
                        Bitmap bmp = (Bitmap) data.getExtras().get("data");
                        final BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(captureFile), 8192);
                        try {
                            // The bitmap extra is written as JPEG at quality 80 through an
                            // 8192-byte buffer, and the stream is closed even if compress throws;
                            // any failure deletes the file and ends handling here.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                        } finally {
                            bos.close();
                        }
                    } catch (Exception ex) {
                        Log.e(ctx.getString(R.string.app_name),
                                "caught an exception processing a camera capture result (bitmap extra case)",
                                ex);
                        captureFile.delete();
                        Toast.makeText(
                                getActivity().getApplicationContext(),
                                R.string.toast_unable_to_process_photo,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    // no data for us
                    Log.e(ctx.getString(R.string.app_name),
                            "camera returned no data!");
                    captureFile.delete();
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.toast_no_data_from_camera,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // act according to how the capture was launched
            final Intent attachIntent = ctx.getIntent();
            // The widget launch saves at once and sends the task to the back; an attach launch
            // returns the file path and note id for attachFromIntent; any other launch shows a
            // preview.
            if (attachIntent.getBooleanExtra(
                    "com.lorrebex.nova.Capture.extra.FROM_WIDGET", false)) {
                saveNote();
                ctx.moveTaskToBack(true);
                ctx.setResult(Activity.RESULT_OK);
                ctx.finish();
            } else if (attachIntent
                    .hasExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID")) {
                final long noteId = attachIntent
                        .getLongExtra(
                                "com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID",
                                -1);
                // An id below 0, including the -1 default, finishes with OK but with no photo
                // data.
                if (noteId > -1) {
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra("PhotoCapture.PhotoPath",
                            captureFile.getPath());
                    returnIntent.putExtra("PhotoCapture.NoteId", noteId);
                    ctx.setResult(Activity.RESULT_OK, returnIntent);
                    ctx.finish();
                } else {
                    ctx.setResult(Activity.RESULT_OK);
                    ctx.finish();
                }
            } else {
                new PhotoPreviewTask(this, ctx.getApplicationContext(),
                        captureFile, photoView).execute();
            }
        }
    }

    private void handleGalleryResult(Intent data) {
        // The source is set before the URI is checked, so it is set even when the image is
        // rejected.
        captureSource = "photo";
        final Activity ctx = getActivity();
        String mimeType = null;

        captureUri = data.getData();
        if (captureUri != null) {
            // content: URIs ask the content resolver for the type; any other scheme, or none,
            // derives the type from the extension in the URI string, for example ".../pic.png"
            // gives "image/png".
            if (captureUri.getScheme() != null
                    && captureUri.getScheme().equals("content")) {
                mimeType = ctx.getContentResolver().getType(captureUri);
            } else {
                MimeTypeMap mtm = MimeTypeMap.getSingleton();
                String ext = MimeTypeMap.getFileExtensionFromUrl(captureUri
                        .toString());
                mimeType = mtm.getMimeTypeFromExtension(ext);
            }
        }

        // unrecognized and unsupported image types give us
        // a null mimeType value
        if (mimeType == null) {
            Log.e(ctx.getString(R.string.app_name),
                    "unable to determine MIME type of returned image ("
                            + (captureUri == null ? "null" : captureUri
                            .toString()) + ")");
            // Clearing the URI makes hasText false and keeps onSaveInstanceState from storing the
            // rejected image; the activity stays open.
            captureUri = null;
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.toast_unrecognized_image_type, Toast.LENGTH_LONG)
                    .show();
        } else {
            // act according to how the capture was launched
            final Intent attachIntent = ctx.getIntent();
            if (attachIntent.getBooleanExtra(
                    "com.lorrebex.nova.Capture.extra.FROM_WIDGET", false)) {
                saveNote();
                ctx.moveTaskToBack(true);
                ctx.setResult(Activity.RESULT_OK);
                ctx.finish();
            } else if (attachIntent
                    .hasExtra("com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID")) {
                final long noteId = attachIntent
                        .getLongExtra(
                                "com.lorrebex.nova.Capture.extra.ATTACH_NOTE_ID", -1);
                if (noteId > -1) {
                    final Intent returnIntent = new Intent();
                    returnIntent.putExtra("PhotoCapture.NoteId", noteId);
                    // The URI goes under "PhotoCatpure.PhotoUri", the same key that
                    // attachFromIntent reads.
                    returnIntent.putExtra("PhotoCatpure.PhotoUri", captureUri);
                    ctx.setResult(Activity.RESULT_OK, returnIntent);
                    ctx.finish();
                } else {
                    ctx.setResult(Activity.RESULT_OK);
                    ctx.finish();
                }
            } else {
                new PhotoPreviewTask(this, getActivity()
                        .getApplicationContext(), captureUri, photoView)
                        .execute();
            }
        }
    }

    /**
     * Builds a dialog with no title that can't be cancelled and shows only the progress layout; it
     * is shown here and passed to PhotoSaveTask.
     */
    private static AlertDialog showProgressDialog(final Context context) {
        AlertDialog dlg = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(null)
                .setView(
                        LayoutInflater.from(context).inflate(
                                R.layout.attach_photo_progress_bar, null))
                .create();
        dlg.show();
        return dlg;
    }

    public static void attachPhoto(long noteId, Uri uri, File file,
                                   final Context context) {
        // A null context skips the save entirely and shows no dialog.
        if (context != null) {
            AlertDialog dlg = showProgressDialog(context);
            final PhotoSaveTask photoSaveTask = new PhotoSaveTask(
                    context.getApplicationContext(), uri, file, dlg);
            photoSaveTask.execute(Long.valueOf(noteId));
        }
    }

    /**
     * Reads back the extras set by the result handlers: a camera reply gives a file and a null
     * URI, a gallery reply gives a URI and a null file, and a missing note id becomes -1 and is
     * still passed on.
     */
    public static void attachFromIntent(Intent data, final Context context) {
        if (data != null && context != null) {
            final Uri uri = data
                    .getParcelableExtra("PhotoCatpure.PhotoUri");
            File captureFile = null;
            if (data.hasExtra("PhotoCapture.PhotoPath")) {
                captureFile = new File(
                        data.getStringExtra("PhotoCapture.PhotoPath"));
            }
            final long noteId = data.getLongExtra("PhotoCapture.NoteId", -1);

            attachPhoto(noteId, uri, captureFile, context);
        }
    }

    private void handleSketchResult(Intent data) {
        // Sketch replies are handled like gallery picks; the source is changed to "sketch" only
        // after any preview or finish has already been started.
        handleGalleryResult(data);
        captureSource = "sketch";
    }

    private void saveNote() {

        if (getActivity() != null) {
            // Stores the task in the inherited task field, passes the editor text as its input,
            // and sends message 0 to the inherited handler.
            task = new NoteFromPhotoTask(this, getActivity()
                    .getApplicationContext());
            ((NoteFromPhotoTask) task).execute(noteEditor.getText().toString());
            handler.sendEmptyMessage(0);
        }
    }

}
