/*
 * Wraps the fragment's email validation in a Runnable so it can be posted and run later.
 */
package com.lorrebex.signin;

class SignInStepRunnable implements Runnable {

    final SignInFragment fragment;

    SignInStepRunnable(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.validateEmail();
    }
}
