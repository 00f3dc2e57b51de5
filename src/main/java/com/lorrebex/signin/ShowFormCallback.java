package com.lorrebex.signin;

import android.view.View;

/**
 * Animation listener that reveals the full form.
 */
class ShowFormCallback extends com.d.a.c {
	final SignInFragment fragment;
	
	ShowFormCallback(SignInFragment f) {
		fragment = f;
	}

	@Override
	public void b(com.d.a.a_2 animator) {
		// The container becomes visible when callback b fires.
		fragment.fullFormContainer.setVisibility(View.VISIBLE);
	}
}
