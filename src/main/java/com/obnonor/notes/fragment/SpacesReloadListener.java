/*
 * On dismissal, starts loaders 300 and 301 on the SpacesList fragment if they exist and the
 * fragment is attached, then posts message 2 to its handler.
 */
package com.obnonor.notes.fragment;

class SpacesReloadListener implements IrisOutListener {
    final SpacesList spaces;

    @Override
    public void onDismiss() {
        if ((spaces.getActivity() != null) && (spaces.getLoaderManager() != null)) {
            if (spaces.getLoaderManager().getLoader(300) != null) {
                spaces.getLoaderManager().getLoader(300).startLoading();
            }

            if (spaces.getLoaderManager().getLoader(301) != null) {
                spaces.getLoaderManager().getLoader(301).startLoading();
            }
        }
        // This runs outside the attachment check, so message 2 is sent even after the fragment
        // detaches.
        spaces.handler.sendEmptyMessage(2);
    }

    SpacesReloadListener(SpacesList spaces) {
        this.spaces = spaces;
    }
}
