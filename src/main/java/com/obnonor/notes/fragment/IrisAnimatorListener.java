package com.obnonor.notes.fragment;

import android.view.View;

import com.obnonor.notes.R;

/**
 * Iris animation listener. When b is called, the fragment shows with playback. When a is called,
 * the backdrop's vertical translation returns to 0 and the callback is told.
 */
class IrisAnimatorListener extends com.d.a.c {
        final IrisListFragment fragment;
        final IrisCallback callback;

        IrisAnimatorListener(IrisListFragment fragment, IrisCallback callback) {
            this.fragment = fragment;
            this.callback = callback;
        }
        
        @Override
        public void b(com.d.a.a_2 animation) {
            fragment.showWithPlayback();
        }

        @Override
        public void a(com.d.a.a_2 animation) {
            if (fragment.getView() != null) {
                final View backdrop = fragment.getView().findViewById(R.id.backdrop);
                if (backdrop != null) {
                    // When the flag com.d.c.a.a_2.a is set, the translation goes through that
                    // wrapper. Otherwise the View setter is used.
                    if (com.d.c.a.a_2.a) {
                        com.d.c.a.a_2.a(backdrop).j(0.0f);
                    } else {
                        backdrop.setTranslationY(0.0f);
                    }
                }
            }
            // The callback is optional and may be null.
            if (callback != null) {
                callback.onFinished();
            }
        }
    }
