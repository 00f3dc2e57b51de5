/*
 * Registers and unregisters this device for push sync with the account server, and records the
 * outcome both in the GCM registrar flag and in default shared preferences. registerDevice
 * repeatedly calls requestRegistrationId, which reaches the API only when the account is
 * registered. On success it stores the returned id and marks the device registered on the server.
 * unregisterDevice sends the stored id through unregisterOnServer, then clears the id and the
 * flag. Both loops sleep between attempts, which blocks the calling thread. logDebug writes to
 * logcat only when the sync debug preference is set.
 */
package com.lorrebex.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.account.AccountPrefs;
import com.lorrebex.api.ApiErrors;
import com.lorrebex.api.LorreBexApiClient;
import com.google.android.gcm.GCMRegistrar;
import com.obnonor.util.PreferenceUtils;

import java.util.Random;

public final class DeviceRegistration {
	private static final Random random = new Random();

    public static boolean registerDevice(Context context, String senderId) {
        final long BACKOFF_DEFAULT_MILLIS = 2000;
        final int MAX_ATTEMPTS = 5;
        final int BACKOFF_MULTIPLIER = 2;

        // The first wait is 2000 to 2999 ms and doubles after each failure. For example, a start
        // of 2500 gives waits of 2500, 5000, 10000 and 20000: four sleeps across five attempts.
        long backoff = BACKOFF_DEFAULT_MILLIS + random.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            String deviceId = requestRegistrationId(context, senderId);
            if (deviceId != null) {
                storeRegistrationId(context, deviceId);
                GCMRegistrar.setRegisteredOnServer(context, true);
                return true;
            }
            // No sleep follows the last attempt, so failure is returned at once.
            if (i == MAX_ATTEMPTS) {
                break;
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                // Interrupted - exit.
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before giving up, so the caller can still see the
                // interrupt.
                return false;
            }
            // Increase backoff exponentially
            backoff *= BACKOFF_MULTIPLIER;
        }
        return false;
    }

    public static void unregisterDevice(Context context, String deviceId) {
        final long BACKOFF_DEFAULT_MILLIS = 2000;
        final int MAX_ATTEMPTS = 5;
        final int BACKOFF_MULTIPLIER = 2;

        long backoff = BACKOFF_DEFAULT_MILLIS + random.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            // Each attempt sends the id read from preferences at that moment.
            if (unregisterOnServer(context, getRegistrationId(context))) {
                DeviceRegistration.clearRegistrationId(context);
                GCMRegistrar.setRegisteredOnServer(context, false);
                break;
            }
            if (i == MAX_ATTEMPTS) {
                break;
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt stops the retries and leaves the stored id and the registered flag
                // untouched.
                break;
            }
            backoff *= BACKOFF_MULTIPLIER;
        }
    }

	private static String requestRegistrationId(Context context, String senderId) {
		if (context == null) return null;

		String deviceId = null;

        AccountPrefs prefs = AccountPrefs.from(context);
        // An unregistered account yields null without any network call, so registerDevice spends
        // all five attempts and their sleeps before returning false.
        if(prefs.isRegistered())
        {
            StringBuffer out = new StringBuffer();
            LorreBexApiClient api = new LorreBexApiClient(context);
            api.setAuthToken(prefs.authToken);
            // Status 1 means success, and the new device id is written into out.
            int status = api.registerDevice(senderId, out);
            api.close();

            switch (status) {
                case 1:
                    deviceId = out.toString();
                    logDebug(context, "registered device with Acme for push sync: " + out.toString());
                    break;
                default:
                    logDebug(context, "failed to register device with Acme for push sync (" + ApiErrors.getDescription(status) + ")");
                    break;
            }
        }

		return deviceId;
	}

	private static boolean unregisterOnServer(Context context, String deviceId) {
		if (context == null) return false;

		boolean unregistered = false;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String unregistrationToken = preferences.getString("preferences_device_unregistration_token", null);
		// With no unregistration token stored, the device counts as unregistered and no request is
		// sent.
		if (unregistrationToken == null) {
			unregistered = true;
		} else {
			LorreBexApiClient api = new LorreBexApiClient(context);
			api.setAuthToken(unregistrationToken);
			int status = api.unregisterDevice(deviceId);
			api.close();
			switch(status) {
				case 1:
					// The token is removed only after success, so a retry reuses it.
					PreferenceUtils.removePreference(preferences, "preferences_device_unregistration_token");
					unregistered = true;
					logDebug(context, "unregistered device from Acme for push sync");
					break;
				default:
					logDebug(context, "failed to unregister device with Acme for push sync: " + ApiErrors.getDescription(status));
					break;
			}
		}

		return unregistered;
	}

	private static void logDebug(Context context, String message) {
		if (context == null) return;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs == null) return;
		boolean debug = prefs.getBoolean("preferences_debug_logcat_sync", false);
		if (debug) Log.d("AcmeSync", message);
	}

	public static void storeRegistrationId(Context context, String deviceId) {
		if (context == null) return;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		PreferenceUtils.putStringPreference(preferences, "preferences_device_registration_id", deviceId);
	}

	public static void clearRegistrationId(Context context) {
		// Clearing stores an empty string rather than removing the key, so getRegistrationId
		// returns "" in both cases.
		storeRegistrationId(context, "");
	}

	public static String getRegistrationId(Context context) {
		if (context == null) return "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("preferences_device_registration_id", "");
	}

}
