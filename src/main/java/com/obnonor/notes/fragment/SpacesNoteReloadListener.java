/*
 * When the callback reports it has finished, starts loaders 300 and 301 on the SpacesList fragment
 * if they exist. It then posts message 6 to that fragment's handler and message 5 to the NoteList
 * fragment's handler. These steps run only while the fragment is attached and has a fragment
 * manager and a loader manager. Message 2 is posted to the SpacesList handler in every case.
 */
package com.obnonor.notes.fragment;

import com.obnonor.notes.R;

class SpacesNoteReloadListener implements IrisCallback {
    final SpacesList spaces;

    @Override
    public void onFinished() {
        if ((spaces.getActivity() != null) && spaces.getFragmentManager() != null && (spaces.getLoaderManager() != null)) {
            // Only loaders that already exist are started; a missing one is not created here.
            if (spaces.getLoaderManager().getLoader(300) != null) {
                spaces.getLoaderManager().getLoader(300).startLoading();
            }

            if (spaces.getLoaderManager().getLoader(301) != null) {
                spaces.getLoaderManager().getLoader(301).startLoading();
            }

            spaces.handler.sendEmptyMessage(6);

            NoteList noteFragment = (NoteList) spaces.getFragmentManager().findFragmentById(R.id.note_list_fragment);
            if (noteFragment != null) {
                noteFragment.handler.sendEmptyMessage(5);
            }
        }
        // Sent even when the fragment is detached, so the handler must still be non-null then.
        spaces.handler.sendEmptyMessage(2);
    }

    SpacesNoteReloadListener(SpacesList spaces) {
        this.spaces = spaces;
    }
}
