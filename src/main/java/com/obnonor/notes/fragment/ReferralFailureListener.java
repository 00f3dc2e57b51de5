package com.obnonor.notes.fragment;

/**
 * Listener for failed referrals.
 */
public interface ReferralFailureListener {
    /**
     * Called once for each address whose invite result was not 1.
     */
    void onReferralFailed(CharSequence emailAddress);
}
