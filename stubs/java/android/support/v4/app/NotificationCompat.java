// Stand-in for the Android support library's android.support.v4.app.NotificationCompat: only what
// StandbyService calls, under the obfuscated names it calls them by (Builder.a/b). It builds a real
// android.app.Notification through android.app.Notification.Builder, on a channel from API 26 on.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

	public static class Action {
		final Notification.Action action;

		Action(Notification.Action action) {
			this.action = action;
		}

		public static class Builder {
			private final Notification.Action.Builder builder;

			public Builder(int icon, CharSequence title, PendingIntent intent) {
				// Notification.Action.Builder exists only from API 20 on, so this fails on older
				// devices, unlike the support library's Action.Builder.
				builder = new Notification.Action.Builder(icon, title, intent);
			}

			public Action build() {
				return new Action(builder.build());
			}
		}
	}

	public static class Builder {
		private final Notification.Builder builder;

		/** The channel id is used from API 26 on and ignored below. */
		@SuppressWarnings("deprecation")
		public Builder(Context context, String channelId) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new Notification.Builder(context, channelId);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		/** setOngoing */
		public Builder a(boolean ongoing) {
			builder.setOngoing(ongoing);
			return this;
		}

		/** setContentTitle */
		public Builder a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** setSmallIcon */
		public Builder a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** setPriority (below API 26; the channel's importance counts from 26 on) */
		@SuppressWarnings("deprecation")
		public Builder b(int priority) {
			builder.setPriority(priority);
			return this;
		}

		/** setCategory */
		public Builder a(String category) {
			builder.setCategory(category);
			return this;
		}

		/** addAction */
		public Builder a(Action action) {
			builder.addAction(action.action);
			return this;
		}

		/** build */
		public Notification a() {
			return builder.build();
		}
	}
}
