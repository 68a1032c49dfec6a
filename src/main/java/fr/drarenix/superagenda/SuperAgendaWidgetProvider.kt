/*
 * Builds the list widget for each id the system asks to update, then fetches a week of agenda data
 * in the background and stores it in shared preferences for SuperAgendaWidgetService and its
 * factory to read. The layout is pushed to the host before the download starts, so the list first
 * renders whatever stream is already cached. A successful reply that parses as JSON replaces that
 * cache and tells the host the list data changed, which makes it ask for its rows again. A failure
 * at any step is only printed, and the previous cache stays in place.
 */
package fr.drarenix.superagenda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The list widget. Its rows come from SuperAgendaWidgetViewsFactory through
 * SuperAgendaWidgetService, which reads the stream cached here.
 */
class SuperAgendaWidgetProvider : AppWidgetProvider() {

    /**
     * Every widget instance shares these: one preferences file and key hold the single cached
     * stream, and one HTTP client with 6-second connect and read timeouts serves all fetches.
     */
    companion object {
        private const val PREFS_NAME = "super_agenda_widget_prefs"
        private const val KEY_CACHE_STREAM = "cached_json_stream"

        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each id is updated inside its own try, so an exception for one widget does not skip the
     * widgets after it.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            try { updateAppWidget(context, appWidgetManager, appWidgetId) } catch (e: Throwable) { e.printStackTrace() }
        }
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_super_agenda)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // The widget id in the data keeps each widget's adapter intent distinct.
            val serviceIntent = Intent(context, SuperAgendaWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            views.setRemoteAdapter(R.id.widget_agenda_list, serviceIntent)
            views.setEmptyView(R.id.widget_agenda_list, R.id.widget_agenda_empty)

            // Each row's fill-in intent adds its link as the data, so the template must be mutable.
            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The request code is derived from the widget id, so each widget keeps its own
            // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another widget's template.
            val templatePendingIntent = PendingIntent.getActivity(
                context, appWidgetId + 900, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            views.setPendingIntentTemplate(R.id.widget_agenda_list, templatePendingIntent)

            // The adapter and template are sent before the network call, so the list works from
            // the cached stream even when the fetch fails or is slow.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val request = Request.Builder()
                        .url("https://agenda.example/widget_api.php?stream=1&days=7")
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; SuperAgendaApp)")
                        .build()
                    val response = httpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        // string() reads the whole body and closes it; a null body ends the
                        // coroutine without touching the cache.
                        val jsonStr = response.body?.string() ?: return@launch
                        // A body that is not JSON throws here, and the last good reply stays cached.
                        JSONObject(jsonStr)
                        prefs.edit().putString(KEY_CACHE_STREAM, jsonStr).apply()
                        // The notify runs on the main thread and makes the host rebuild the rows,
                        // which then read the stream just saved.
                        withContext(Dispatchers.Main) {
                            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_agenda_list)
                        }
                    } else response.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Throwable) { e.printStackTrace() }
    }
}
