// Stand-in for the shrunk support library's TaskStackBuilder (android.support.v4.a.av): hands on to
// android.app.TaskStackBuilder.
package android.support.v4.a;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

public class av {

    private final TaskStackBuilder builder;

    private av(TaskStackBuilder builder) {
        this.builder = builder;
    }

    // create
    public static av a(Context context) {
        return new av(TaskStackBuilder.create(context));
    }

    // addParentStack
    public av a(Class<?> activity) {
        builder.addParentStack(activity);
        return this;
    }

    // addNextIntent
    public av a(Intent intent) {
        builder.addNextIntent(intent);
        return this;
    }

    // getPendingIntent
    public PendingIntent a(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
