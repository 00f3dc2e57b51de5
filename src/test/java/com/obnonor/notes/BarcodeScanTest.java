package com.obnonor.notes;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.obnonor.localserver.OutsideHosts;
import com.obnonor.util.ProductLookupAsyncTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;

/**
 * Barcode scan into a note: a scanned product code in the note's text is looked up on the
 * product search (the outside host's stand-in) and replaced by the product's name, price and link;
 * a code that finds nothing stays and a toast says so.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

	@BeforeClass
	public static void startProductSearch() throws Exception {
		try {
			OutsideHosts.start();
		} catch (BindException e) {
			// the stand-in already runs on this machine (NotesServer --outside), and answers the same
		}
	}

	@Test
	public void scannedCodeBecomesTheProductWithPriceAndLink() throws Exception {
		assertEquals("Buy Product 012345678905 $11.05\nhttps://notes.example/upc/012345678905 today",
				lookUp("Buy 012345678905 today", "012345678905"));
	}

	@Test
	public void unknownCodeStaysAndIsReported() throws Exception {
		assertEquals("Code 42", lookUp("Code 42", "42"));
		assertEquals(Robolectric.buildActivity(Activity.class).get().getString(R.string.scan_lookup_toast_not_found),
				ShadowToast.getTextOfLatestToast());
	}

	private static String lookUp(String text, String code) throws Exception {
		Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(editor);
		field.setText(text);
		ProductLookupAsyncTask task = new ProductLookupAsyncTask(editor, field);
		task.execute(code).get();
		ShadowLooper.idleMainLooper();
		return field.getText().toString();
	}
}
