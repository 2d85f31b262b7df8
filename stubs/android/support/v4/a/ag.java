// Stand-in for the shrunk support library's NotificationCompat (android.support.v4.a.ag): its builder
// ag.d hands on to android.app.Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class ag {

    // NotificationCompat.Builder
    public static class d {

        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        // setSmallIcon
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // setOngoing
        public d a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        // setContent
        public d a(RemoteViews views) {
            builder.setContent(views);
            return this;
        }

        // setContentIntent
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        // build
        public Notification a() {
            return builder.build();
        }
    }
}
