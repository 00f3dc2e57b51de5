/*
 * Wraps the fragment's password validation in a Runnable so it can be posted and run later.
 */
package com.lorrebex.signin;

class SignInResetRunnable implements Runnable {

    final SignInFragment fragment;

    SignInResetRunnable(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.validatePassword();
    }
}
