package com.obnonor.notes.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.lorrebex.api.CatchObject;
import com.obnonor.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns a note's attachment objects into file Uris off the main thread, then hands them to the
 * note along with the space name.
 */
class LoadAttachmentsTask extends AsyncTask<Void, Void, ArrayList>{
        final Note note;

        private List captures;
        private String spaceName;
        private Context context;
        
        public LoadAttachmentsTask(Note note, Context context, List captures, String spaceName) {
            this.note = note;
            this.context = context;
            this.captures = captures;
            this.spaceName = spaceName;
        }
        
        @Override
        protected ArrayList doInBackground(Void... params) {
            return loadFileUris(params);
        }

        @Override
        protected void onPostExecute(final ArrayList result) {
            onFilesLoaded(result);
        }

        /**
         *
         * @param voids unused
         * @return ArrayList of file Uris of the attachments
         */
        protected ArrayList loadFileUris(final Void... voids) {
            ArrayList fileUris = new ArrayList();

            // With null captures the list is empty, and onAttachmentsLoaded is still called.
            if (this.captures != null) {
                Iterator capturesIt = captures.iterator();
                while (capturesIt.hasNext()) {
                    CatchObject object = (CatchObject) capturesIt.next();
                    String filepath = null;

                    boolean isPro = false;

                    // Photos (media type 1) may fall back to the large, medium or small paths.
                    // Other types use the original file only.
                    if (object.priority == 1) {
                        isPro = true;
                    }

                    // The original comes first, then larger sizes before smaller ones. An empty
                    // string counts as missing.
                    if (object.extra != null && object.extra.length() > 0) {
                        filepath = object.extra;
                    } else if (isPro && object.source != null && object.source.length() > 0) {
                        filepath = object.source;
                    } else if (isPro && object.sourceId != null && object.sourceId.length() > 0) {
                        filepath = object.sourceId;
                    } else if (isPro && object.lastAction != null && object.lastAction.length() > 0) {
                        filepath = object.lastAction;
                    }

                    if (filepath != null) {
                        File src = new File(filepath);
                        // Missing files are skipped, so the result can be shorter than captures.
                        if (src != null && src.exists()) {
                            File target = src;

                            // Files under external storage are used in place. Other files are
                            // copied to a cache file named object.filename, and if the copy fails
                            // the original file is used.
                            if (filepath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                                // No need to copy to the cache dir
                                target = src;
                            } else {
                                File tmpTarget = FileUtils.getCacheFile(context, object.filename, true);
                                if (tmpTarget != null && FileUtils.copyFile(context, src, tmpTarget)) {
                                    target = tmpTarget;
                                }
                            }

                            fileUris.add(Uri.fromFile(target));
                        }
                    }
                }
            }

            return fileUris;
        }

        /**
         * Hands the gathered file Uris to the note
         * @param args ArrayList containing file Uris
         */
        protected void onFilesLoaded(final ArrayList args) {
            note.onAttachmentsLoaded(args, spaceName);
        }
    }
