package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

/**
 * Stands for support-v4's NotificationCompat (a replacement written from its callers; support-v4 r7
 * lacks the styles and build()): builds notifications through the platform
 * {@link Notification.Builder}, on the app's one notification channel where the platform needs one.
 * Compiled with the app, it comes before r7's copy.
 */
public class NotificationCompat {

	/** The id of the channel the notifications are posted on (API 26 and later). */
	static final String CHANNEL_ID = "default";

	/** Builds a notification; every setter hands its value to the platform builder. */
	public static class Builder {

		private final Notification.Builder mBuilder;
		private Style mStyle;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm.getNotificationChannel(CHANNEL_ID) == null) {
					nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
							context.getApplicationInfo().loadLabel(context.getPackageManager()),
							NotificationManager.IMPORTANCE_DEFAULT));
				}
				mBuilder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				mBuilder = new Notification.Builder(context);
			}
		}

		public Builder setWhen(long when) {
			mBuilder.setWhen(when);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			mBuilder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			mBuilder.setLargeIcon(icon);
			return this;
		}

		public Builder setTicker(CharSequence tickerText) {
			mBuilder.setTicker(tickerText);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			mBuilder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			mBuilder.setContentText(text);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			mBuilder.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			mBuilder.setAutoCancel(autoCancel);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setSound(Uri sound) {
			mBuilder.setSound(sound);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setLights(int argb, int onMs, int offMs) {
			mBuilder.setLights(argb, onMs, offMs);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setVibrate(long[] pattern) {
			mBuilder.setVibrate(pattern);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setDefaults(int defaults) {
			mBuilder.setDefaults(defaults);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setPriority(int priority) {
			mBuilder.setPriority(priority);
			return this;
		}

		public Builder setNumber(int number) {
			mBuilder.setNumber(number);
			return this;
		}

		public Builder setOngoing(boolean ongoing) {
			mBuilder.setOngoing(ongoing);
			return this;
		}

		/** The expanded layout; null means none. */
		public Builder setStyle(Style style) {
			mStyle = style;
			return this;
		}

		public Notification build() {
			mBuilder.setStyle(mStyle == null ? null : mStyle.toPlatform());
			return mBuilder.build();
		}

		/** The older name of {@link #build()}. */
		public Notification getNotification() {
			return build();
		}
	}

	/** An expanded layout of a notification. */
	public abstract static class Style {

		CharSequence mBigContentTitle;
		CharSequence mSummaryText;

		abstract Notification.Style toPlatform();
	}

	/** The expanded layout showing a long text. */
	public static class BigTextStyle extends Style {

		private CharSequence mBigText;

		public BigTextStyle setBigContentTitle(CharSequence title) {
			mBigContentTitle = title;
			return this;
		}

		public BigTextStyle setSummaryText(CharSequence text) {
			mSummaryText = text;
			return this;
		}

		public BigTextStyle bigText(CharSequence text) {
			mBigText = text;
			return this;
		}

		@Override
		Notification.Style toPlatform() {
			return new Notification.BigTextStyle().setBigContentTitle(mBigContentTitle)
					.setSummaryText(mSummaryText).bigText(mBigText);
		}
	}

	/** The expanded layout showing a picture. */
	public static class BigPictureStyle extends Style {

		private Bitmap mPicture;

		public BigPictureStyle setBigContentTitle(CharSequence title) {
			mBigContentTitle = title;
			return this;
		}

		public BigPictureStyle setSummaryText(CharSequence text) {
			mSummaryText = text;
			return this;
		}

		public BigPictureStyle bigPicture(Bitmap picture) {
			mPicture = picture;
			return this;
		}

		@Override
		Notification.Style toPlatform() {
			return new Notification.BigPictureStyle().setBigContentTitle(mBigContentTitle)
					.setSummaryText(mSummaryText).bigPicture(mPicture);
		}
	}
}
