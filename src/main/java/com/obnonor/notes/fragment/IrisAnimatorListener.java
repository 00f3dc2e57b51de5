/*
 * Ties an animator to IrisListFragment: when the animation starts, the fragment shows with
 * playback. When it ends, the backdrop's vertical translation is reset to 0 before the optional
 * IrisCallback runs.
 */
package com.obnonor.notes.fragment;

import android.view.View;

import com.obnonor.notes.R;

class IrisAnimatorListener extends com.nineoldandroids.animation.AnimatorListenerAdapter {
        final IrisListFragment fragment;
        final IrisCallback callback;

        IrisAnimatorListener(IrisListFragment fragment, IrisCallback callback) {
            this.fragment = fragment;
            this.callback = callback;
        }
        
        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
            fragment.showWithPlayback();
        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
            // If the fragment's view is gone by the time the animation ends, only the callback
            // runs.
            if (fragment.getView() != null) {
                final View backdrop = fragment.getView().findViewById(R.id.backdrop);
                if (backdrop != null) {
                    // When the flag com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY is set, the translation goes through that
                    // wrapper. Otherwise the View setter is used.
                    if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
                        com.nineoldandroids.view.animation.AnimatorProxy.wrap(backdrop).setTranslationY(0.0f);
                    } else {
                        backdrop.setTranslationY(0.0f);
                    }
                }
            }
            // The callback runs after the reset, so it sees the backdrop back in place, and a null
            // callback is allowed.
            if (callback != null) {
                callback.onFinished();
            }
        }
    }
