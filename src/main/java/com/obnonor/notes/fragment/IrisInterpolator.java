/*
 * Eases iris animations with a cosine curve: input 0 gives 0, 0.5 gives 0.5 and 1 gives 1, moving
 * slowest at both ends.
 */
package com.obnonor.notes.fragment;

import android.view.animation.AccelerateDecelerateInterpolator;

class IrisInterpolator extends AccelerateDecelerateInterpolator {
        final IrisListFragment fragment;

        IrisInterpolator(IrisListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public float getInterpolation(float input) {
            // Cosine ease-in-out from 0 to 1
            return (float) (Math.cos((1.0f + input) * (float) Math.PI) / 2.0) + 0.5f;
        }
    }
