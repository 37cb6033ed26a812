// Stand-in for the home_widget plug-in's HomeWidgetLaunchIntent, which no reachable registry
// serves. Written from its callers: a PendingIntent that opens an activity with a URI as its data.
package es.antonborri.home_widget

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

object HomeWidgetLaunchIntent {

    // The URI is part of the intent's identity, so each URI gets a PendingIntent of its own.
    fun <T : Activity> getActivity(context: Context, activityClass: Class<T>, uri: Uri?): PendingIntent {
        val intent = Intent(context, activityClass).apply { data = uri }
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
