/*
 * Renders a home-screen agenda widget that shows either a five-day weekday grid with weekend chips
 * or one day's event cards, and handles the widget's navigation buttons. Each widget's week
 * offset, view mode and selected day are kept in SharedPreferences under keys that end with the
 * widget id, while fetched week JSON is cached under a key that ends with the week offset. Button
 * taps come back as broadcasts to onReceive, which changes those preferences and then calls
 * updateAppWidget. updateAppWidget binds the buttons and theme and draws from the cached JSON at
 * once. It then fetches the week on an IO coroutine, stores the new body and redraws on the main
 * thread through bindWeekGrid or bindDayView.
 */
package fr.drarenix.superagenda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The system creates a fresh receiver instance for each broadcast, so nothing is kept in instance
 * fields. All per-widget state goes through getPrefs, and the HTTP client lives in the companion
 * object.
 */
class SuperAgendaFullScreenWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * One private preferences file holds the navigation state of every widget and the cached
         * week bodies.
         */
        private const val PREFS_NAME = "super_agenda_widget_prefs"
        private const val KEY_OFFSET_PREFIX = "week_offset_"
        /**
         * Cache keys hold only the week offset and not the widget id. Two widgets showing the same
         * offset therefore read and overwrite the same cached body.
         */
        private const val KEY_CACHE_PREFIX = "cached_json_fs_v2_"
        /**
         * Stored values are the strings "week" or "day"; any other value is treated as week mode
         * by every mode check below.
         */
        private const val KEY_MODE_PREFIX = "view_mode_"
        /**
         * Holds 0 for Monday through 6 for Sunday. The same index selects an entry of the "days"
         * JSON array.
         */
        private const val KEY_DAY_INDEX_PREFIX = "day_index_"

        /**
         * Every action string is handled in onReceive. Each must differ from the others because
         * PendingIntents built with the same action and component would be merged when their
         * request codes match.
         */
        const val ACTION_PREV_WEEK = "fr.drarenix.superagenda.ACTION_PREV_WEEK"
        const val ACTION_NEXT_WEEK = "fr.drarenix.superagenda.ACTION_NEXT_WEEK"
        const val ACTION_RESET_WEEK = "fr.drarenix.superagenda.ACTION_RESET_WEEK"
        const val ACTION_REFRESH_FS_WIDGET = "fr.drarenix.superagenda.ACTION_REFRESH_FS_WIDGET"
        const val ACTION_TOGGLE_VIEW_MODE = "fr.drarenix.superagenda.ACTION_TOGGLE_VIEW_MODE"
        const val ACTION_SHOW_DAY = "fr.drarenix.superagenda.ACTION_SHOW_DAY"
        /**
         * Carries the target widget id inside each broadcast, since one provider serves all of its
         * widget instances.
         */
        const val EXTRA_WIDGET_ID = "fr.drarenix.superagenda.EXTRA_WIDGET_ID"
        /**
         * Day index 0 to 6 sent by the day headers and weekend chips to jump into day mode.
         */
        const val EXTRA_DAY_INDEX = "fr.drarenix.superagenda.EXTRA_DAY_INDEX"

        /**
         * One client is shared by all fetches. With 6-second connect and read timeouts, an
         * unreachable server fails fast into the offline toast path instead of holding the
         * coroutine.
         */
        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    internal fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 0 is the current week; each step back or forward adds -1 or +1. The value is passed
     * unchanged to the server and also forms part of the cache key.
     */
    private fun getOffset(context: Context, appWidgetId: Int): Int {
        return getPrefs(context).getInt(KEY_OFFSET_PREFIX + appWidgetId, 0)
    }

    private fun setOffset(context: Context, appWidgetId: Int, offset: Int) {
        getPrefs(context).edit().putInt(KEY_OFFSET_PREFIX + appWidgetId, offset).apply()
    }

    /**
     * Falls back to "week" both when no value is stored and when the stored value is null.
     */
    private fun getViewMode(context: Context, appWidgetId: Int): String {
        return getPrefs(context).getString(KEY_MODE_PREFIX + appWidgetId, "week") ?: "week"
    }

    private fun setViewMode(context: Context, appWidgetId: Int, mode: String) {
        getPrefs(context).edit().putString(KEY_MODE_PREFIX + appWidgetId, mode).apply()
    }

    /**
     * Calendar.DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, and this maps it to a Monday-first
     * index. Wednesday (4) gives 4-2=2, Saturday (7) gives 5, and Sunday is special-cased to 6.
     * Today's index is used only when no day has been stored for this widget.
     */
    private fun getDayIndex(context: Context, appWidgetId: Int): Int {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"))
        val currentDay = cal.get(Calendar.DAY_OF_WEEK)
        val todayIdx = if (currentDay == Calendar.SUNDAY) 6 else (currentDay - 2).coerceIn(0, 6)
        return getPrefs(context).getInt(KEY_DAY_INDEX_PREFIX + appWidgetId, todayIdx)
    }

    /**
     * Clamps to 0..6, so an out-of-range extra from a broadcast, such as 9, is stored as 6.
     */
    private fun setDayIndex(context: Context, appWidgetId: Int, dayIdx: Int) {
        getPrefs(context).edit().putInt(KEY_DAY_INDEX_PREFIX + appWidgetId, dayIdx.coerceIn(0, 6)).apply()
    }

    /**
     * Each widget is drawn inside its own try, so an exception for one id does not stop the
     * remaining ids from updating.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every branch below except the refresh branch returns early when the broadcast carries no
     * widget id. The whole body sits in a Throwable catch so that a failure cannot crash the
     * receiver.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // The base class dispatches the standard widget broadcasts, for example the system
            // update to onUpdate and deletion to onDeleted, before the custom actions are matched.
            super.onReceive(context, intent)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The refresh branch does not need this id because it walks every widget of this
            // provider.
            val appWidgetId = intent.getIntExtra(EXTRA_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

            when (intent.action) {
                ACTION_TOGGLE_VIEW_MODE -> {
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
                    val currentMode = getViewMode(context, appWidgetId)
                    // Entering day mode always lands on today in the current week. Leaving day
                    // mode keeps the offset and day index as they were, so week mode then shows
                    // the week the user navigated to.
                    if (currentMode == "week") {
                        // Entering day mode -> set day to today
                        setOffset(context, appWidgetId, 0)
                        val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"))
                        val currentDay = cal.get(Calendar.DAY_OF_WEEK)
                        // Same Monday-first mapping as getDayIndex. It is computed here because
                        // getDayIndex would return the previously stored day rather than today.
                        val todayIdx = if (currentDay == Calendar.SUNDAY) 6 else (currentDay - 2).coerceIn(0, 6)
                        setDayIndex(context, appWidgetId, todayIdx)
                        setViewMode(context, appWidgetId, "day")
                    } else {
                        setViewMode(context, appWidgetId, "week")
                    }
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }

                ACTION_SHOW_DAY -> {
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
                    // A missing extra falls back to Monday (0); the value is then clamped to 0..6
                    // by setDayIndex.
                    val dayIdx = intent.getIntExtra(EXTRA_DAY_INDEX, 0)
                    setDayIndex(context, appWidgetId, dayIdx)
                    setViewMode(context, appWidgetId, "day")
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }

                ACTION_PREV_WEEK -> {
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
                    val mode = getViewMode(context, appWidgetId)
                    if (mode == "day") {
                        val dayIdx = getDayIndex(context, appWidgetId)
                        // In day mode the arrows step one day. Stepping back from Monday (index 0)
                        // moves to the previous week's Sunday by lowering the offset and storing
                        // index 6.
                        if (dayIdx > 0) {
                            setDayIndex(context, appWidgetId, dayIdx - 1)
                        } else {
                            // The offset is read, changed and written in two separate preference
                            // edits. The cache for the new offset is looked up by the
                            // updateAppWidget call at the end of this branch.
                            setOffset(context, appWidgetId, getOffset(context, appWidgetId) - 1)
                            setDayIndex(context, appWidgetId, 6)
                        }
                    } else {
                        setOffset(context, appWidgetId, getOffset(context, appWidgetId) - 1)
                    }
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }

                ACTION_NEXT_WEEK -> {
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
                    val mode = getViewMode(context, appWidgetId)
                    if (mode == "day") {
                        val dayIdx = getDayIndex(context, appWidgetId)
                        // Mirror of the previous-day rule: moving forward from Sunday (index 6)
                        // raises the offset and restarts at Monday (index 0).
                        if (dayIdx < 6) {
                            setDayIndex(context, appWidgetId, dayIdx + 1)
                        } else {
                            setOffset(context, appWidgetId, getOffset(context, appWidgetId) + 1)
                            setDayIndex(context, appWidgetId, 0)
                        }
                    } else {
                        // In week mode each tap moves a whole week, and the stored day index is
                        // left untouched.
                        setOffset(context, appWidgetId, getOffset(context, appWidgetId) + 1)
                    }
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }

                ACTION_RESET_WEEK -> {
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
                    val mode = getViewMode(context, appWidgetId)
                    // Reset behaves as a toggle of its own. From day mode it only switches back to
                    // week mode and keeps the offset, while from week mode it goes to today's day
                    // view in the current week.
                    if (mode == "day") {
                        // go back to week mode
                        setViewMode(context, appWidgetId, "week")
                    } else {
                        // reset to current week offset 0 and switch to day mode of today
                        setOffset(context, appWidgetId, 0)
                        val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"))
                        val currentDay = cal.get(Calendar.DAY_OF_WEEK)
                        val todayIdx = if (currentDay == Calendar.SUNDAY) 6 else (currentDay - 2).coerceIn(0, 6)
                        setDayIndex(context, appWidgetId, todayIdx)
                        setViewMode(context, appWidgetId, "day")
                    }
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }

                // This branch also matches the system update broadcast. Each such update therefore
                // shows the toast, clears the cache entry for each widget's offset and runs a
                // forced fetch for every widget.
                ACTION_REFRESH_FS_WIDGET, AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                    val componentName = ComponentName(context, SuperAgendaFullScreenWidgetProvider::class.java)
                    val allWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                    // Shown once per broadcast rather than once per widget. The success or offline
                    // toast comes later from each widget's own fetch.
                    Toast.makeText(context, "🔄 Actualisation de l'agenda...", Toast.LENGTH_SHORT).show()
                    
                    for (id in allWidgetIds) {
                        val offset = getOffset(context, id)
                        // Removing the cached body first means the synchronous draw in
                        // updateAppWidget finds no data and binds only buttons and theme. With
                        // isForceRefresh set, the fetched body is then stored and drawn even if it
                        // matches what was cached before.
                        getPrefs(context).edit().remove(KEY_CACHE_PREFIX + offset).apply()
                        updateAppWidget(context, appWidgetManager, id, isForceRefresh = true)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Only the navigation keys are removed for deleted widgets. Cached week bodies are keyed by
     * offset and are left in place for the remaining widgets.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        val editor = getPrefs(context).edit()
        for (id in appWidgetIds) {
            editor.remove(KEY_OFFSET_PREFIX + id)
            editor.remove(KEY_MODE_PREFIX + id)
            editor.remove(KEY_DAY_INDEX_PREFIX + id)
        }
        editor.apply()
    }

    /**
     * Must run on a thread that may post the first RemoteViews, since it calls updateAppWidget
     * directly before starting the fetch. Mode, offset and day index are read once here, and the
     * background fetch captures those values. A later tap starts its own call instead of changing
     * this one.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, isForceRefresh: Boolean = false) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_super_agenda_fullscreen)
            val currentOffset = getOffset(context, appWidgetId)
            val currentMode = getViewMode(context, appWidgetId)
            // In week mode the day index is still read, but only the day branches use it.
            val currentDayIndex = getDayIndex(context, appWidgetId)

            // 1. Bind button interactions
            val prevIntent = Intent(context, SuperAgendaFullScreenWidgetProvider::class.java).apply {
                action = ACTION_PREV_WEEK
                putExtra(EXTRA_WIDGET_ID, appWidgetId)
            }
            // PendingIntent equality ignores extras, so each widget and button needs its own
            // request code. Otherwise FLAG_UPDATE_CURRENT would overwrite the EXTRA_WIDGET_ID of
            // another widget. For widget id 7 the codes are 701 prev, 702 next, 703 refresh, 705
            // add, 706 share, 707 open and 708 toggle.
            views.setOnClickPendingIntent(R.id.widget_nav_prev_week, PendingIntent.getBroadcast(context, appWidgetId * 100 + 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            val nextIntent = Intent(context, SuperAgendaFullScreenWidgetProvider::class.java).apply {
                action = ACTION_NEXT_WEEK
                putExtra(EXTRA_WIDGET_ID, appWidgetId)
            }
            views.setOnClickPendingIntent(R.id.widget_nav_next_week, PendingIntent.getBroadcast(context, appWidgetId * 100 + 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            // The header "☀️ Auj." and dock "☀️ Aujourd'hui" buttons toggle between week and day mode
            val toggleIntent = Intent(context, SuperAgendaFullScreenWidgetProvider::class.java).apply {
                action = ACTION_TOGGLE_VIEW_MODE
                putExtra(EXTRA_WIDGET_ID, appWidgetId)
            }
            // One PendingIntent is shared by the header and dock buttons, so both send the same
            // toggle broadcast.
            val togglePendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 100 + 8, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_nav_today_jump, togglePendingIntent)
            views.setOnClickPendingIntent(R.id.widget_dock_today, togglePendingIntent)

            // Switch dock button labels
            if (currentMode == "day") {
                // These labels cover the case with no cached data. When data is present,
                // bindWeekGrid or bindDayView set the same labels again for their mode.
                views.setTextViewText(R.id.widget_nav_today_jump, "🗓️ Sem.")
                views.setTextViewText(R.id.widget_dock_today, "🗓️ Vue Semaine")
            } else {
                views.setTextViewText(R.id.widget_nav_today_jump, "☀️ Auj.")
                views.setTextViewText(R.id.widget_dock_today, "☀️ Aujourd'hui")
            }

            val refreshIntent = Intent(context, SuperAgendaFullScreenWidgetProvider::class.java).apply {
                action = ACTION_REFRESH_FS_WIDGET
                putExtra(EXTRA_WIDGET_ID, appWidgetId)
            }
            val refreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId * 100 + 3, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            views.setOnClickPendingIntent(R.id.widget_btn_refresh, refreshPendingIntent)

            // The dock buttons launch MainActivity with a URL whose query names the action;
            // createLaunchIntent puts that URL in the intent data.
            val addEventIntent = createLaunchIntent(context, "https://agenda.example/?view=private&action=add_event")
            views.setOnClickPendingIntent(R.id.widget_dock_add_event, PendingIntent.getActivity(context, appWidgetId * 100 + 5, addEventIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            val shareIntent = createLaunchIntent(context, "https://agenda.example/?view=private&action=share")
            views.setOnClickPendingIntent(R.id.widget_dock_share, PendingIntent.getActivity(context, appWidgetId * 100 + 6, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            // 2. Theme colors (light and dark)
            val isDark = SuperAgendaThemeHelper.isDarkMode(context)
            
            // Theme is read on every update, so a change of system theme shows up at the next
            // redraw without any stored setting.
            val rootBgRes = if (isDark) R.drawable.widget_card_bg_dark else R.drawable.widget_card_bg
            views.setInt(R.id.widget_fs_root, "setBackgroundResource", rootBgRes)

            // Hex strings are parsed with Color.parseColor on each use. Each pair holds the dark
            // value first and the light value second.
            val textTitleColor = if (isDark) "#F8FAFC" else "#0F172A"
            val textSubColor = if (isDark) "#94A3B8" else "#64748B"
            val navBtnTextColor = if (isDark) "#E2E8F0" else "#1E293B"
            val navJumpTextColor = if (isDark) "#818CF8" else "#4F46E5"
            val dockTextColor = if (isDark) "#818CF8" else "#4F46E5"
            val dockShareTextColor = if (isDark) "#E2E8F0" else "#334155"

            views.setTextColor(R.id.widget_week_title, Color.parseColor(textTitleColor))
            views.setTextColor(R.id.widget_week_subtitle, Color.parseColor(textSubColor))
            views.setTextColor(R.id.widget_nav_prev_week, Color.parseColor(navBtnTextColor))
            views.setTextColor(R.id.widget_nav_next_week, Color.parseColor(navBtnTextColor))
            views.setTextColor(R.id.widget_nav_today_jump, Color.parseColor(navJumpTextColor))
            views.setTextColor(R.id.widget_dock_today, Color.parseColor(dockTextColor))
            views.setTextColor(R.id.widget_dock_share, Color.parseColor(dockShareTextColor))

            // 3. App shortcut header mapping
            val openIntent = createLaunchIntent(context, "https://agenda.example/?view=private")
            views.setOnClickPendingIntent(R.id.widget_header_center, PendingIntent.getActivity(context, appWidgetId * 100 + 7, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            // 4. Load cached JSON synchronously
            val prefs = getPrefs(context)
            // The cached body for the current offset is drawn before any network work, so
            // navigation shows known data at once. A missing entry leaves only buttons and theme
            // for this first draw.
            val cachedJsonString = prefs.getString(KEY_CACHE_PREFIX + currentOffset, null)
            if (cachedJsonString != null) {
                try {
                    val json = JSONObject(cachedJsonString)
                    val weekLabel = json.optString("weekLabel", "Super Agenda")
                    // The week-level flag feeds the header badge in both modes, and each day
                    // object carries its own flag as well.
                    val hasDaughter = json.optBoolean("hasDaughter", false)
                    val daysArray = json.optJSONArray("days")

                    if (daysArray != null) {
                        // A cached object without a "days" array draws nothing beyond buttons and
                        // theme. A body that fails to parse is only logged, and the fetch below
                        // still runs.
                        if (currentMode == "day") {
                            bindDayView(context, views, daysArray, currentDayIndex, appWidgetId, hasDaughter)
                        } else {
                            bindWeekGrid(context, views, weekLabel, daysArray, appWidgetId, hasDaughter, currentOffset)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Draw initial view state
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // 5. Asynchronous remote sync fetch
            CoroutineScope(Dispatchers.IO).launch {
                // Exceptions from the request, from JSON parsing or from the redraw all end in the
                // catch below, where only a forced refresh reports them to the user.
                try {
                    val timestamp = System.currentTimeMillis()
                    // The _t parameter makes each URL unique, which together with the no-cache
                    // header keeps intermediate HTTP caches from answering with an older week.
                    // days=7 asks for Monday to Sunday, which the weekend chips need.
                    val requestUrl = "https://agenda.example/widget_api.php?offset=$currentOffset&days=7&_t=$timestamp"
                    val request = Request.Builder()
                        .url(requestUrl)
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; SuperAgendaApp)")
                        .build()

                    // execute blocks, which is why this runs on Dispatchers.IO. Timeouts come from
                    // the shared client.
                    val response = httpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        // A missing body becomes "{}", which parses to an object without "days".
                        // It is then cached and the redraw binds no day data.
                        val jsonBody = response.body?.string() ?: "{}"
                        // The raw text is compared with the cached text. An unchanged body on a
                        // normal update causes no second redraw because the cached draw already
                        // shows it. A non-success status produces no toast, even when forced,
                        // since only exceptions reach the catch.
                        if (isForceRefresh || jsonBody != cachedJsonString) {
                            // The body is parsed before it is stored. A body that is not JSON
                            // throws into the catch, and the last good week stays cached.
                            val newJson = JSONObject(jsonBody)
                            // Stored under the offset captured at the start. If the user navigated
                            // meanwhile, this body still goes to the key of the week that was
                            // requested.
                            getPrefs(context).edit().putString(KEY_CACHE_PREFIX + currentOffset, jsonBody).apply()
                            
                            val weekLabel = newJson.optString("weekLabel", "Super Agenda")
                            val hasDaughter = newJson.optBoolean("hasDaughter", false)
                            val days = newJson.optJSONArray("days")
                            
                            // The same RemoteViews object that already holds the cached draw is
                            // rebound and pushed again. The bind functions reset the cells and
                            // visibility they use, so stale events from the cached body are
                            // cleared.
                            withContext(Dispatchers.Main) {
                                if (days != null) {
                                    if (currentMode == "day") {
                                        bindDayView(context, views, days, currentDayIndex, appWidgetId, hasDaughter)
                                    } else {
                                        bindWeekGrid(context, views, weekLabel, days, appWidgetId, hasDaughter, currentOffset)
                                    }
                                }
                                // Pushed even when "days" is missing, so the buttons and theme are
                                // redrawn either way.
                                appWidgetManager.updateAppWidget(appWidgetId, views)
                                if (isForceRefresh) {
                                    Toast.makeText(context, "✅ Super Agenda à jour !", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    } else response.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Only a user-requested refresh shows the offline toast. A routine update
                    // fails without any message and keeps the cached view.
                    if (isForceRefresh) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "⚠️ Impossible d'actualiser (Hors ligne)", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the weekday grid from the first five entries of daysArray and, when seven are present,
     * the Saturday and Sunday chips. Rows cover start hours 8 through 19. The offset is used only
     * to decide whether the current-hour line is drawn.
     */
    internal fun bindWeekGrid(context: Context, views: RemoteViews, weekLabel: String, daysArray: JSONArray, appWidgetId: Int, hasDaughter: Boolean, offset: Int) {
        try {
            // Swap visibilities
            views.setViewVisibility(R.id.widget_container_week, View.VISIBLE)
            // Only one of the two containers is visible at a time, and bindDayView does the
            // reverse swap.
            views.setViewVisibility(R.id.widget_container_day, View.GONE)

            views.setTextViewText(R.id.widget_week_title, weekLabel)
            // The subtitle is a fixed string and does not come from the JSON.
            views.setTextViewText(R.id.widget_week_subtitle, "Alex Martin")
            views.setTextViewText(R.id.widget_nav_today_jump, "☀️ Auj.")
            views.setTextViewText(R.id.widget_dock_today, "☀️ Aujourd'hui")

            // The header badge follows the week-level "hasDaughter" flag. In week mode the per-day
            // flags only change day headers and weekend chips.
            if (hasDaughter) {
                views.setTextViewText(R.id.widget_header_daughter_badge, "🌸 Chloé")
                views.setViewVisibility(R.id.widget_header_daughter_badge, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_header_daughter_badge, View.GONE)
            }

            // Header columns
            val headerIds = listOf(R.id.day_0_header, R.id.day_1_header, R.id.day_2_header, R.id.day_3_header, R.id.day_4_header)
            val headerNameIds = listOf(R.id.day_0_name, R.id.day_1_name, R.id.day_2_name, R.id.day_3_name, R.id.day_4_name)
            val headerNumIds = listOf(R.id.day_0_num, R.id.day_1_num, R.id.day_2_num, R.id.day_3_num, R.id.day_4_num)
            val todayTagIds = listOf(R.id.day_0_today_tag, R.id.day_1_today_tag, R.id.day_2_today_tag, R.id.day_3_today_tag, R.id.day_4_today_tag)
            // The five lists are indexed by the column d, from 0 for Monday to 4 for Friday.
            val lenaTagIds = listOf(R.id.day_0_lena_tag, R.id.day_1_lena_tag, R.id.day_2_lena_tag, R.id.day_3_lena_tag, R.id.day_4_lena_tag)

            // Rows
            val rowLabelIds = listOf(R.id.row_label_8, R.id.row_label_9, R.id.row_label_10, R.id.row_label_11, R.id.row_label_12, R.id.row_label_13, R.id.row_label_14, R.id.row_label_15, R.id.row_label_16, R.id.row_label_17, R.id.row_label_18, R.id.row_label_19)
            val rowIndicatorIds = listOf(R.id.row_indicator_8, R.id.row_indicator_9, R.id.row_indicator_10, R.id.row_indicator_11, R.id.row_indicator_12, R.id.row_indicator_13, R.id.row_indicator_14, R.id.row_indicator_15, R.id.row_indicator_16, R.id.row_indicator_17, R.id.row_indicator_18, R.id.row_indicator_19)
            
            // Indexed as [row][column], where row = start hour - 8 (0 for 08:00, 11 for 19:00) and
            // column is the weekday 0 to 4. The start-time and title lists below use the same
            // layout.
            val cellSlotIds = listOf(
                listOf(R.id.slot_0_8, R.id.slot_1_8, R.id.slot_2_8, R.id.slot_3_8, R.id.slot_4_8),
                listOf(R.id.slot_0_9, R.id.slot_1_9, R.id.slot_2_9, R.id.slot_3_9, R.id.slot_4_9),
                listOf(R.id.slot_0_10, R.id.slot_1_10, R.id.slot_2_10, R.id.slot_3_10, R.id.slot_4_10),
                listOf(R.id.slot_0_11, R.id.slot_1_11, R.id.slot_2_11, R.id.slot_3_11, R.id.slot_4_11),
                listOf(R.id.slot_0_12, R.id.slot_1_12, R.id.slot_2_12, R.id.slot_3_12, R.id.slot_4_12),
                listOf(R.id.slot_0_13, R.id.slot_1_13, R.id.slot_2_13, R.id.slot_3_13, R.id.slot_4_13),
                listOf(R.id.slot_0_14, R.id.slot_1_14, R.id.slot_2_14, R.id.slot_3_14, R.id.slot_4_14),
                listOf(R.id.slot_0_15, R.id.slot_1_15, R.id.slot_2_15, R.id.slot_3_15, R.id.slot_4_15),
                listOf(R.id.slot_0_16, R.id.slot_1_16, R.id.slot_2_16, R.id.slot_3_16, R.id.slot_4_16),
                listOf(R.id.slot_0_17, R.id.slot_1_17, R.id.slot_2_17, R.id.slot_3_17, R.id.slot_4_17),
                listOf(R.id.slot_0_18, R.id.slot_1_18, R.id.slot_2_18, R.id.slot_3_18, R.id.slot_4_18),
                listOf(R.id.slot_0_19, R.id.slot_1_19, R.id.slot_2_19, R.id.slot_3_19, R.id.slot_4_19)
            )
            val cellStartIds = listOf(
                listOf(R.id.slot_time_0_8, R.id.slot_time_1_8, R.id.slot_time_2_8, R.id.slot_time_3_8, R.id.slot_time_4_8),
                listOf(R.id.slot_time_0_9, R.id.slot_time_1_9, R.id.slot_time_2_9, R.id.slot_time_3_9, R.id.slot_time_4_9),
                listOf(R.id.slot_time_0_10, R.id.slot_time_1_10, R.id.slot_time_2_10, R.id.slot_time_3_10, R.id.slot_time_4_10),
                listOf(R.id.slot_time_0_11, R.id.slot_time_1_11, R.id.slot_time_2_11, R.id.slot_time_3_11, R.id.slot_time_4_11),
                listOf(R.id.slot_time_0_12, R.id.slot_time_1_12, R.id.slot_time_2_12, R.id.slot_time_3_12, R.id.slot_time_4_12),
                listOf(R.id.slot_time_0_13, R.id.slot_time_1_13, R.id.slot_time_2_13, R.id.slot_time_3_13, R.id.slot_time_4_13),
                listOf(R.id.slot_time_0_14, R.id.slot_time_1_14, R.id.slot_time_2_14, R.id.slot_time_3_14, R.id.slot_time_4_14),
                listOf(R.id.slot_time_0_15, R.id.slot_time_1_15, R.id.slot_time_2_15, R.id.slot_time_3_15, R.id.slot_time_4_15),
                listOf(R.id.slot_time_0_16, R.id.slot_time_1_16, R.id.slot_time_2_16, R.id.slot_time_3_16, R.id.slot_time_4_16),
                listOf(R.id.slot_time_0_17, R.id.slot_time_1_17, R.id.slot_time_2_17, R.id.slot_time_3_17, R.id.slot_time_4_17),
                listOf(R.id.slot_time_0_18, R.id.slot_time_1_18, R.id.slot_time_2_18, R.id.slot_time_3_18, R.id.slot_time_4_18),
                listOf(R.id.slot_time_0_19, R.id.slot_time_1_19, R.id.slot_time_2_19, R.id.slot_time_3_19, R.id.slot_time_4_19)
            )
            val cellTextIds = listOf(
                listOf(R.id.slot_title_0_8, R.id.slot_title_1_8, R.id.slot_title_2_8, R.id.slot_title_3_8, R.id.slot_title_4_8),
                listOf(R.id.slot_title_0_9, R.id.slot_title_1_9, R.id.slot_title_2_9, R.id.slot_title_3_9, R.id.slot_title_4_9),
                listOf(R.id.slot_title_0_10, R.id.slot_title_1_10, R.id.slot_title_2_10, R.id.slot_title_3_10, R.id.slot_title_4_10),
                listOf(R.id.slot_title_0_11, R.id.slot_title_1_11, R.id.slot_title_2_11, R.id.slot_title_3_11, R.id.slot_title_4_11),
                listOf(R.id.slot_title_0_12, R.id.slot_title_1_12, R.id.slot_title_2_12, R.id.slot_title_3_12, R.id.slot_title_4_12),
                listOf(R.id.slot_title_0_13, R.id.slot_title_1_13, R.id.slot_title_2_13, R.id.slot_title_3_13, R.id.slot_title_4_13),
                listOf(R.id.slot_title_0_14, R.id.slot_title_1_14, R.id.slot_title_2_14, R.id.slot_title_3_14, R.id.slot_title_4_14),
                listOf(R.id.slot_title_0_15, R.id.slot_title_1_15, R.id.slot_title_2_15, R.id.slot_title_3_15, R.id.slot_title_4_15),
                listOf(R.id.slot_title_0_16, R.id.slot_title_1_16, R.id.slot_title_2_16, R.id.slot_title_3_16, R.id.slot_title_4_16),
                listOf(R.id.slot_title_0_17, R.id.slot_title_1_17, R.id.slot_title_2_17, R.id.slot_title_3_17, R.id.slot_title_4_17),
                listOf(R.id.slot_title_0_18, R.id.slot_title_1_18, R.id.slot_title_2_18, R.id.slot_title_3_18, R.id.slot_title_4_18),
                listOf(R.id.slot_title_0_19, R.id.slot_title_1_19, R.id.slot_title_2_19, R.id.slot_title_3_19, R.id.slot_title_4_19)
            )

            // Current time line evaluation
            val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"))
            // Read in Europe/Paris time, the same zone used for the day index, so the highlighted
            // row agrees with the day marked as today.
            val currentHour = cal.get(Calendar.HOUR_OF_DAY)
            // Other weeks never show the line. The server's isToday flag decides which header is
            // highlighted, not this offset.
            val isCurrentWeek = offset == 0

            // Reset all cells and highlight the current hour row
            for (h in 0 until 12) {
                // At 14:xx, row h=6 (8+6=14) gets the red label and indicator. Before 08:00 or
                // from 20:00 on, no row matches and all rows stay plain.
                if (isCurrentWeek && (h + 8 == currentHour)) {
                    views.setViewVisibility(rowIndicatorIds[h], View.VISIBLE)
                    views.setTextColor(rowLabelIds[h], Color.parseColor("#EF4444"))
                } else {
                    views.setViewVisibility(rowIndicatorIds[h], View.GONE)
                    views.setTextColor(rowLabelIds[h], Color.parseColor("#94A3B8"))
                }
                for (d in 0 until 5) {
                    // All 60 cells are hidden and emptied before filling. Cells of days with no
                    // events therefore stay blank, and a cell left over from an earlier bind does
                    // not remain visible.
                    views.setViewVisibility(cellSlotIds[h][d], View.INVISIBLE)
                    views.setTextViewText(cellStartIds[h][d], "")
                    views.setTextViewText(cellTextIds[h][d], "")
                }
            }

            // Populate the grid content via JSON loops
            for (d in 0 until min(5, daysArray.length())) {
                // A missing or non-object day entry is skipped and its column keeps its earlier
                // header text and style.
                val dayData = daysArray.optJSONObject(d) ?: continue
                val dayName = dayData.optString("dayName", "")
                val dayNum = dayData.optString("dayNum", "")
                val isToday = dayData.optBoolean("isToday", false)
                val hasLenaDay = dayData.optBoolean("hasDaughter", false)
                val dateStr = dayData.optString("date", "")

                views.setTextViewText(headerNameIds[d], dayName)
                views.setTextViewText(headerNumIds[d], dayNum)

                // Today takes precedence: a day that is today and also flagged keeps the today
                // style and only adds the flag tag. The flag style is used only on days that are
                // not today.
                if (isToday) {
                    views.setInt(headerIds[d], "setBackgroundResource", R.drawable.widget_day_header_today)
                    views.setTextColor(headerNameIds[d], Color.parseColor("#E0E7FF"))
                    views.setTextColor(headerNumIds[d], Color.parseColor("#FFFFFF"))
                    views.setViewVisibility(todayTagIds[d], View.VISIBLE)
                    views.setViewVisibility(lenaTagIds[d], if (hasLenaDay) View.VISIBLE else View.GONE)
                } else if (hasLenaDay) {
                    views.setInt(headerIds[d], "setBackgroundResource", R.drawable.widget_day_header_lena)
                    views.setTextColor(headerNameIds[d], Color.parseColor("#BE123C"))
                    views.setTextColor(headerNumIds[d], Color.parseColor("#881337"))
                    views.setViewVisibility(todayTagIds[d], View.GONE)
                    views.setViewVisibility(lenaTagIds[d], View.VISIBLE)
                } else {
                    views.setInt(headerIds[d], "setBackgroundResource", R.drawable.widget_day_header_normal)
                    views.setTextColor(headerNameIds[d], Color.parseColor("#64748B"))
                    views.setTextColor(headerNumIds[d], Color.parseColor("#0F172A"))
                    views.setViewVisibility(todayTagIds[d], View.GONE)
                    views.setViewVisibility(lenaTagIds[d], View.GONE)
                }

                // Wire header day switch to day mode
                val switchDayIntent = Intent(context, SuperAgendaFullScreenWidgetProvider::class.java).apply {
                    action = ACTION_SHOW_DAY
                    putExtra(EXTRA_WIDGET_ID, appWidgetId)
                    putExtra(EXTRA_DAY_INDEX, d)
                }
                // Request code = widgetId * 1000 + d, so each header of each widget keeps its own
                // EXTRA_DAY_INDEX. For widget 7, Wednesday's header uses 7002.
                views.setOnClickPendingIntent(headerIds[d], PendingIntent.getBroadcast(context, appWidgetId * 1000 + d, switchDayIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

                // Events are drawn in array order. A later event that starts in the same hour on
                // the same day overwrites the earlier one's cell, text and click target.
                val events = dayData.optJSONArray("events") ?: JSONArray()
                for (e in 0 until events.length()) {
                    val event = events.optJSONObject(e) ?: continue
                    val start = event.optString("start", "--:--")
                    val end = event.optString("end", "--:--")
                    val title = event.optString("title", "Cours / RDV")
                    val color = event.optString("color", "indigo")
                    val loc = event.optString("location", "")
                    val desc = event.optString("className", "")

                    // Parse start / end hour representation
                    val startHour = start.substringBefore(':').toIntOrNull() ?: continue
                    // An event whose start hour cannot be parsed is skipped entirely. An
                    // unreadable end hour falls back to the start hour, which yields no
                    // continuation cells.
                    val endHour = end.substringBefore(':').toIntOrNull() ?: startHour
                    // For the default "--:--", substringAfter gives "--", which does not parse and
                    // becomes 0.
                    val endMin = end.substringAfter(':').toIntOrNull() ?: 0
                    
                    // Only start hours 8 to 19 have a row; events starting earlier or later do not
                    // appear in the grid at all, not even as continuation cells.
                    if (startHour >= 8 && startHour < 20) {
                        val hIndex = startHour - 8
                        
                        // Provide logic for coloring event cell backgrounds
                        val (bgDrawable, contBgDrawable, textHex) = when (color) {
                            "indigo" -> Triple(R.drawable.widget_event_card_indigo, R.drawable.widget_event_continuation_indigo, "#4338CA")
                            "emerald" -> Triple(R.drawable.widget_event_card_emerald, R.drawable.widget_event_card_emerald, "#047857")
                            "amber" -> Triple(R.drawable.widget_event_card_amber, R.drawable.widget_event_continuation_amber, "#B45309")
                            "rose" -> Triple(R.drawable.widget_event_card_rose, R.drawable.widget_event_continuation_rose, "#BE123C")
                            else -> Triple(R.drawable.widget_event_card_indigo, R.drawable.widget_event_continuation_indigo, "#4338CA")
                        }

                        // Bind beginning block
                        views.setInt(cellSlotIds[hIndex][d], "setBackgroundResource", bgDrawable)
                        // Start and end are shown exactly as received, without reformatting.
                        views.setTextViewText(cellStartIds[hIndex][d], "$start - $end")
                        views.setTextColor(cellStartIds[hIndex][d], Color.parseColor(textHex))
                        views.setTextViewText(cellTextIds[hIndex][d], title)
                        views.setViewVisibility(cellSlotIds[hIndex][d], View.VISIBLE)

                        // Wire cell open actions
                        val encodedTitle = Uri.encode(title)
                        // Title, location and className are URI-encoded before going into the
                        // deep-link query. Date, start and end are inserted unencoded as they came
                        // from the JSON.
                        val encodedLoc = Uri.encode(loc)
                        val encodedDesc = Uri.encode(desc)
                        val deepLink = "https://agenda.example/?view=private&date=$dateStr&action=open_event&start=$start&end=$end&title=$encodedTitle&loc=$encodedLoc&desc=$encodedDesc"

                        val eventIntent = createLaunchIntent(context, deepLink)
                        // Request code = widgetId * 2000 + row * 5 + column, which gives each of
                        // the 60 cells its own code per widget. For widget 7, Tuesday 10:00 (row
                        // 2, column 1) is 14011.
                        views.setOnClickPendingIntent(cellSlotIds[hIndex][d], PendingIntent.getActivity(context, appWidgetId * 2000 + (hIndex * 5 + d), eventIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

                        // Bind trailing continuation blocks (an event ending on the hour does not fill that hour)
                        val lastCoveredIndex = (endHour - if (endMin <= 0) 1 else 0) - 8
                        // An end on the hour does not fill that hour's row. 09:00–11:30 gives
                        // 11-0-8=3, so rows 2 and 3 (10:00 and 11:00) continue the event, while
                        // 09:00–11:00 gives 2 and only the 10:00 row. The cap at 11 stops at the
                        // 19:00 row.
                        val lastIndexCont = min(11, lastCoveredIndex)
                        // When the last covered row is not after the start row, as for
                        // 14:00–15:00, the range is empty and only the start cell is drawn.
                        for (subIdx in (hIndex + 1)..lastIndexCont) {
                            views.setInt(cellSlotIds[subIdx][d], "setBackgroundResource", contBgDrawable)
                            views.setTextViewText(cellStartIds[subIdx][d], "")
                            // Only the first continuation cell shows the location; later cells and
                            // events without a location show a bullet.
                            views.setTextViewText(cellTextIds[subIdx][d], if (subIdx == (hIndex + 1)) {
                                // A location longer than 18 characters is cut at its first comma,
                                // so "Salle 12, Bâtiment B, Campus" shows "Salle 12". Without a
                                // comma the whole string is kept.
                                if (loc.isNotEmpty()) {
                                    if (loc.length > 18) loc.substringBefore(',') else loc
                                } else "•"
                            } else "•")
                            views.setTextColor(cellTextIds[subIdx][d], Color.parseColor("#64748B"))
                            views.setViewVisibility(cellSlotIds[subIdx][d], View.VISIBLE)

                            val subClick = createLaunchIntent(context, deepLink)
                            // Continuation cells open the same deep link as the start cell. They
                            // use a separate base (widgetId * 3000) so their codes differ from
                            // those of the start cells.
                            views.setOnClickPendingIntent(cellSlotIds[subIdx][d], PendingIntent.getActivity(context, appWidgetId * 3000 + (subIdx * 5 + d), subClick, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                        }
                    }
                }
            }

            // Wires the Weekend chips
            if (daysArray.length() >= 7) {
                // The chips are bound only when the array has all seven days. With fewer, they
                // keep whatever the layout or an earlier bind set.
                val saturday = daysArray.optJSONObject(5)
                val sunday = daysArray.optJSONObject(6)

                if (saturday != null) {
                    val satNum = saturday.optString("dayNum", "--")
                    val satHasLena = saturday.optBoolean("hasDaughter", false)
                    val satEvts = saturday.optJSONArray("events") ?: JSONArray()
                    // A missing dayNum shows as "--".
                    views.setTextViewText(R.id.widget_weekend_sat_badge, "SAM $satNum")
                    
                    // Priority is the day's "hasDaughter" flag first, then the first event as
                    // "start title", then a free-day label. A Saturday with events 10:00 Tennis
                    // and 15:00 Cinéma shows "10:00 Tennis".
                    val summary = when {
                        satHasLena -> Pair("🌸 Week-end Chloé", R.drawable.widget_weekend_card_lena_bg)
                        satEvts.length() > 0 -> {
                            val first = satEvts.optJSONObject(0)
                            val tt = first?.optString("title", "RDV") ?: "RDV"
                            val st = first?.optString("start", "") ?: ""
                            Pair("$st $tt", R.drawable.widget_weekend_card_bg)
                        }
                        else -> Pair("🌴 Libre", R.drawable.widget_weekend_card_bg)
                    }
                    views.setTextViewText(R.id.widget_weekend_sat_title, summary.first)
                    views.setInt(R.id.widget_weekend_sat, "setBackgroundResource", summary.second)

                    // Wire Saturday switch to Day View
                    val switchSatIntent = Intent(context, SuperAgendaFullScreenWidgetProvider::class.java).apply {
                        action = ACTION_SHOW_DAY
                        putExtra(EXTRA_WIDGET_ID, appWidgetId)
                        putExtra(EXTRA_DAY_INDEX, 5)
                    }
                    // Request codes widgetId*100 + 15 and + 16 keep the two chips apart from each
                    // other and from the button codes 1 to 8.
                    views.setOnClickPendingIntent(R.id.widget_weekend_sat, PendingIntent.getBroadcast(context, appWidgetId * 100 + 15, switchSatIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }

                // Same summary rules as Saturday, applied to index 6.
                if (sunday != null) {
                    val sunNum = sunday.optString("dayNum", "--")
                    val sunHasLena = sunday.optBoolean("hasDaughter", false)
                    val sunEvts = sunday.optJSONArray("events") ?: JSONArray()
                    views.setTextViewText(R.id.widget_weekend_sun_badge, "DIM $sunNum")

                    val summary = when {
                        sunHasLena -> Pair("🌸 Week-end Chloé", R.drawable.widget_weekend_card_lena_bg)
                        sunEvts.length() > 0 -> {
                            val first = sunEvts.optJSONObject(0)
                            val tt = first?.optString("title", "RDV") ?: "RDV"
                            val st = first?.optString("start", "") ?: ""
                            Pair("$st $tt", R.drawable.widget_weekend_card_bg)
                        }
                        else -> Pair("🌴 Libre", R.drawable.widget_weekend_card_bg)
                    }
                    views.setTextViewText(R.id.widget_weekend_sun_title, summary.first)
                    views.setInt(R.id.widget_weekend_sun, "setBackgroundResource", summary.second)

                    val switchSunIntent = Intent(context, SuperAgendaFullScreenWidgetProvider::class.java).apply {
                        action = ACTION_SHOW_DAY
                        putExtra(EXTRA_WIDGET_ID, appWidgetId)
                        putExtra(EXTRA_DAY_INDEX, 6)
                    }
                    views.setOnClickPendingIntent(R.id.widget_weekend_sun, PendingIntent.getBroadcast(context, appWidgetId * 100 + 16, switchSunIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Shows up to five event cards for one day of daysArray, or an empty-day card when the day has
     * no events. It also rewrites the shared header title, which in week mode holds the week
     * label. Events after the fifth are not shown.
     */
    internal fun bindDayView(context: Context, views: RemoteViews, daysArray: JSONArray, dayIndex: Int, appWidgetId: Int, hasDaughterWeek: Boolean) {
        try {
            views.setViewVisibility(R.id.widget_container_week, View.GONE)
            views.setViewVisibility(R.id.widget_container_day, View.VISIBLE)

            // A stored index beyond the received days is pulled back to the last one. With a
            // three-day array, index 6 shows index 2.
            val safeDayIndex = dayIndex.coerceIn(0, daysArray.length() - 1)
            // A null entry stops the bind after the containers have been swapped, leaving the day
            // panel as it was.
            val dayData = daysArray.optJSONObject(safeDayIndex) ?: return

            val dayName = dayData.optString("dayName", "")
            val dayNum = dayData.optString("dayNum", "")
            val dateStr = dayData.optString("date", "")
            val isToday = dayData.optBoolean("isToday", false)
            val hasLenaDay = dayData.optBoolean("hasDaughter", false)

            // Update main header footprints
            views.setTextViewText(R.id.widget_week_title, if (isToday) "Aujourd'hui • $dayName $dayNum" else "$dayName $dayNum")
            // The header badge shows when either this day or the week as a whole carries the flag,
            // unlike week mode, which looks only at the week flag.
            views.setTextViewText(R.id.widget_week_subtitle, "Alex Martin")
            views.setTextViewText(R.id.widget_nav_today_jump, "🗓️ Sem.")
            views.setTextViewText(R.id.widget_dock_today, "🗓️ Vue Semaine")

            // Header daughter tag inside day mode
            if (hasLenaDay || hasDaughterWeek) {
                // The same badge text is used as in week mode, so switching modes keeps it
                // consistent.
                views.setTextViewText(R.id.widget_header_daughter_badge, "🌸 Chloé")
                views.setViewVisibility(R.id.widget_header_daughter_badge, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.widget_header_daughter_badge, View.GONE)
            }

            // Bind Day Banner in day panel
            views.setTextViewText(R.id.widget_day_banner_title, if (isToday) "Aujourd'hui : $dayName $dayNum" else "$dayName $dayNum")
            // The banner badge, unlike the header badge, depends on this day's own flag only.
            if (hasLenaDay) {
                views.setViewVisibility(R.id.widget_day_banner_badge, View.VISIBLE)
                views.setTextViewText(R.id.widget_day_banner_badge, "🌸 Journée Chloé")
            } else {
                views.setViewVisibility(R.id.widget_day_banner_badge, View.GONE)
            }

            // Inner list cards
            val cardIds = listOf(R.id.day_card_0, R.id.day_card_1, R.id.day_card_2, R.id.day_card_3, R.id.day_card_4)
            // The four lists are indexed together by card position 0 to 4, matching event order in
            // the JSON.
            val timeIds = listOf(R.id.day_card_time_0, R.id.day_card_time_1, R.id.day_card_time_2, R.id.day_card_time_3, R.id.day_card_time_4)
            val titleIds = listOf(R.id.day_card_title_0, R.id.day_card_title_1, R.id.day_card_title_2, R.id.day_card_title_3, R.id.day_card_title_4)
            val subIds = listOf(R.id.day_card_sub_0, R.id.day_card_sub_1, R.id.day_card_sub_2, R.id.day_card_sub_3, R.id.day_card_sub_4)

            // A missing "events" array counts as an empty day.
            val events = dayData.optJSONArray("events") ?: JSONArray()
            val eventsCount = events.length()

            // The empty card and the event cards exclude each other: an empty day hides all five
            // cards, and a day with events hides the empty card.
            if (eventsCount == 0) {
                views.setViewVisibility(R.id.day_card_empty, View.VISIBLE)
                if (hasLenaDay) {
                    views.setTextViewText(R.id.day_card_empty_title, "🌸 Journée avec Chloé")
                    views.setTextViewText(R.id.day_card_empty_sub, "Temps protégé et consacré à Chloé.")
                } else {
                    views.setTextViewText(R.id.day_card_empty_title, "☀️ Journée libre")
                    views.setTextViewText(R.id.day_card_empty_sub, "Aucun cours ni rendez-vous programmé ce jour.")
                }
                // Cards are hidden explicitly because the same RemoteViews may have shown cards
                // for another day or from the cached draw.
                for (idx in 0 until 5) {
                    views.setViewVisibility(cardIds[idx], View.GONE)
                }
            } else {
                views.setViewVisibility(R.id.day_card_empty, View.GONE)
                for (idx in 0 until 5) {
                    if (idx < eventsCount) {
                        // A null event object skips that card without hiding it, so the card keeps
                        // whatever it showed before.
                        val ev = events.optJSONObject(idx) ?: continue
                        val start = ev.optString("start", "--:--")
                        val end = ev.optString("end", "--:--")
                        val title = ev.optString("title", "Rendez-vous")
                        val loc = ev.optString("location", "")
                        val desc = ev.optString("className", "")
                        val color = ev.optString("color", "indigo")

                        // Dark mode uses a single card background, otherwise the event color picks it
                        val isDark = SuperAgendaThemeHelper.isDarkMode(context)
                        // In dark mode every card gets the same dark background whatever its color
                        // key. Unknown color keys fall back to indigo in light mode.
                        val bgDrawable = if (isDark) {
                            R.drawable.widget_event_card_dark
                        } else {
                            when (color) {
                                "indigo" -> R.drawable.widget_event_card_indigo
                                "emerald" -> R.drawable.widget_event_card_emerald
                                "amber" -> R.drawable.widget_event_card_amber
                                "rose" -> R.drawable.widget_event_card_rose
                                else -> R.drawable.widget_event_card_indigo
                            }
                        }

                        views.setInt(cardIds[idx], "setBackgroundResource", bgDrawable)
                        views.setTextViewText(timeIds[idx], "$start - $end")
                        if (isDark) {
                            views.setTextColor(timeIds[idx], Color.parseColor("#CBD5E1")) // slate-300
                        } else {
                            views.setTextColor(timeIds[idx], Color.parseColor("#4F46E5")) // deep indigo text
                        }
                        views.setTextViewText(titleIds[idx], title)
                        views.setTextColor(titleIds[idx], if (isDark) Color.parseColor("#F8FAFC") else Color.parseColor("#0F172A"))

                        // Builds "📍 location • 🎓 class" from the parts that are not empty, adding
                        // the separator only when both are present.
                        val extraInfoBuilder = StringBuilder()
                        if (loc.isNotEmpty()) extraInfoBuilder.append("📍 $loc")
                        if (desc.isNotEmpty()) {
                            if (extraInfoBuilder.isNotEmpty()) extraInfoBuilder.append(" • ")
                            extraInfoBuilder.append("🎓 $desc")
                        }
                        val subText = extraInfoBuilder.toString()
                        // When both parts are empty the line shows a fixed subtitle string instead
                        // of staying blank.
                        views.setTextViewText(subIds[idx], if (subText.isNotEmpty()) subText else "Alex Martin")
                        views.setTextColor(subIds[idx], if (isDark) Color.parseColor("#94A3B8") else Color.parseColor("#64748B"))

                        views.setViewVisibility(cardIds[idx], View.VISIBLE)

                        // Bind clicking events inside a day
                        val encodedTitle = Uri.encode(title)
                        val encodedLoc = Uri.encode(loc)
                        val encodedDesc = Uri.encode(desc)
                        val deepLink = "https://agenda.example/?view=private&date=$dateStr&action=open_event&start=$start&end=$end&title=$encodedTitle&loc=$encodedLoc&desc=$encodedDesc"

                        val openIntent = createLaunchIntent(context, deepLink)
                        // Request code = widgetId * 5000 + card position, so each card of each
                        // widget keeps its own deep link. For widget 7, the third card uses 35002.
                        views.setOnClickPendingIntent(cardIds[idx], PendingIntent.getActivity(context, appWidgetId * 5000 + idx, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                    } else {
                        views.setViewVisibility(cardIds[idx], View.GONE)
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Every launch from the widget targets MainActivity, with the page to open carried as the
     * intent's data URI.
     */
    private fun createLaunchIntent(context: Context, url: String): Intent {
        return Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context such as a widget
            // click. CLEAR_TOP removes activities above an existing MainActivity in its task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = Uri.parse(url)
        }
    }
}
