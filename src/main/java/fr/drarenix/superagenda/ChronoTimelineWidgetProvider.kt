/*
 * Builds and refreshes a home-screen widget showing a five-day strip, a title and evening banner
 * for the selected day, and up to two event cards. Each update first renders the JSON reply kept
 * in shared preferences and pushes it at once. It then fetches a fresh reply on an IO coroutine,
 * caches it, and renders again on the main thread. onUpdate and onReceive both route every widget
 * id to updateAppWidget, which wires the click intents and calls applyJsonToViews; card durations
 * come from computeDurationStr. The cached reply and the shared HTTP client are the only state
 * kept between updates.
 */
package fr.drarenix.superagenda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class ChronoTimelineWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * The refresh button's broadcast carries this action and onReceive matches it, so both
         * uses must keep the same string.
         */
        const val ACTION_REFRESH_CHRONO_TIMELINE = "fr.drarenix.superagenda.ACTION_REFRESH_CHRONO_TIMELINE"
        private const val PREFS_NAME = "super_agenda_widget_prefs"
        /**
         * Only this key is written; updateAppWidget still reads two older keys as fallbacks when
         * it is absent.
         */
        private const val KEY_CACHE_CHRONO = "cached_json_chrono_timeline_v2"
        /**
         * One client serves every widget and update, so connections are pooled. The six-second
         * timeouts bound how long the background fetch can hang before it fails into its catch,
         * leaving the cached render on screen.
         */
        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each id gets its own try, so one widget that throws does not stop the others from updating.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // super.onReceive already dispatches ACTION_APPWIDGET_UPDATE to onUpdate, so that
            // action updates the intent's ids there and then every id of this provider again
            // below.
            super.onReceive(context, intent)
            if (ACTION_REFRESH_CHRONO_TIMELINE == intent.action || AppWidgetManager.ACTION_APPWIDGET_UPDATE == intent.action) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val thisWidget = ComponentName(context, ChronoTimelineWidgetProvider::class.java)
                // All placed instances of this provider are refreshed, whichever widget's button
                // sent the broadcast.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
                if (ACTION_REFRESH_CHRONO_TIMELINE == intent.action) {
                    // The toast appears only for the manual refresh action, not for
                    // system-scheduled updates.
                    Toast.makeText(context, "Actualisation de votre Super Agenda…", Toast.LENGTH_SHORT).show()
                }
                for (appWidgetId in appWidgetIds) {
                    try {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Builds a fresh RemoteViews for one widget in four steps: clock text, click intents, cached
     * content, then an immediate push. It then starts a background fetch that pushes a second time
     * if the server answers. A failure before the push leaves the widget as it was; a failed fetch
     * leaves the cached render.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val views = RemoteViews(context.packageName, R.layout.widget_chrono_timeline)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // ── Heure courante ──
            val currentTime = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date())
            // The time is captured when the update runs and does not tick between updates.
            views.setTextViewText(R.id.chrono_now_pill, "● $currentTime • Maintenant")

            // ── PendingIntent Global ouvrant l'application sur Aujourd'hui directement ──
            val pendingIntentMain = PendingIntent.getActivity(
                context,
                10 + appWidgetId,
                Intent(context, MainActivity::class.java).apply {
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // The query string in the data URI is what tells MainActivity which screen to
                    // open; only the action value differs from the add-event intent.
                    data = Uri.parse("https://planner-app.example/?view=private&action=today")
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // One PendingIntent is shared by four views. The request code offset by appWidgetId
            // keeps each widget's intent apart under FLAG_UPDATE_CURRENT.
            views.setOnClickPendingIntent(R.id.chrono_user_header, pendingIntentMain)
            views.setOnClickPendingIntent(R.id.chrono_btn_today, pendingIntentMain)
            views.setOnClickPendingIntent(R.id.chrono_now_row, pendingIntentMain)
            views.setOnClickPendingIntent(R.id.chrono_btn_open_app, pendingIntentMain)

            // ── PendingIntent Bouton Planifier (+) ──
            val pendingIntentPlus = PendingIntent.getActivity(
                context,
                20 + appWidgetId,
                Intent(context, MainActivity::class.java).apply {
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    data = Uri.parse("https://planner-app.example/?view=private&action=add_event")
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.chrono_btn_add, pendingIntentPlus)

            // ── PendingIntent Bouton Rafraîchir (Broadcast) ──
            val pendingIntentRefresh = PendingIntent.getBroadcast(
                context,
                30 + appWidgetId,
                Intent(context, ChronoTimelineWidgetProvider::class.java).apply {
                    // An explicit component plus this action routes the tap back into onReceive of
                    // this same provider.
                    action = ACTION_REFRESH_CHRONO_TIMELINE
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.chrono_btn_refresh, pendingIntentRefresh)

            // ── Lire le cache local ──
            var cachedChrono = prefs.getString(KEY_CACHE_CHRONO, null)
            // The lookup falls back from the current key to the older chrono key, then to the
            // glance key. The first non-null value wins.
            if (cachedChrono == null) {
                cachedChrono = prefs.getString("cached_json_chrono_timeline", null)
                    ?: prefs.getString("cached_json_glance", null) // compat safety if chrono cache is null
            }

            // With no cache at all, the pushed views carry only the clock and click wiring, plus
            // whatever texts the layout itself defines.
            if (cachedChrono != null) {
                applyJsonToViews(context, views, cachedChrono)
            }

            // Poussée initiale
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // ── Déclenchement de la sync silencieuse Live ──
            CoroutineScope(Dispatchers.IO).launch {
                // Everything here runs off the main thread. Any exception is caught below, so the
                // widget simply keeps showing the cached render.
                try {
                    // The same URL is fetched for every widget id, so a refresh of N widgets makes
                    // N requests.
                    val request = Request.Builder()
                        .url("https://planner-app.example/widget_api.php?stream=1&days=7")
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; SuperAgendaReal)")
                        .build()

                    // execute() blocks, which is acceptable only because this coroutine runs on
                    // Dispatchers.IO.
                    val response = httpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        // A successful reply without a body ends the coroutine with no cache write
                        // and no second push.
                        val jsonString = response.body?.string() ?: return@launch
                        // The cache is written before rendering, so the next update shows this
                        // reply even if applying it to the views fails. A body that is not JSON
                        // throws here instead, and the last good reply stays cached.
                        JSONObject(jsonString)
                        // apply() writes asynchronously, so a following update may still read the
                        // previous value if it runs immediately.
                        prefs.edit().putString(KEY_CACHE_CHRONO, jsonString).apply()

                        // RemoteViews pushes are made on the main thread. The same views object
                        // already holds the cached render's actions, and the new ones are appended
                        // after them, so the latest values win.
                        withContext(Dispatchers.Main) {
                            applyJsonToViews(context, views, jsonString)
                            appWidgetManager.updateAppWidget(appWidgetId, views)
                        }
                    } else response.close()
                } catch (e: Exception) {
                    // Timeouts, I/O errors and non-JSON bodies all end here, with nothing written.
                    e.printStackTrace()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Copies one JSON reply onto the views in order: month and week header, five day slots, footer
     * count, selected-day title and banner, then two event cards. Missing keys fall back to fixed
     * defaults. Any exception stops the remaining steps, but actions already queued on the views
     * stay and are still pushed by the caller.
     */
    private fun applyJsonToViews(context: Context, views: RemoteViews, jsonStr: String) {
        try {
            val root = JSONObject(jsonStr)
            val todayDate = root.optString("todayDate", "")
            val monthLabel = root.optString("monthLabel", "Octobre 2026")
            val weekNumber = root.optInt("weekNumber", 41)
            // This top-level flag is ORed into every slot's style below. It also decides the
            // banner when no day is marked as today.
            val hasDaughterGlobal = root.optBoolean("hasDaughter", false)

            // 1. Titre de semaine & Bandeau supérieur
            views.setTextViewText(R.id.chrono_month_title, monthLabel)
            views.setTextViewText(R.id.chrono_week_badge, "Semaine $weekNumber")

            // 2. Mapping dynamique complet des 5 jours de la grille
            val daysArray = root.optJSONArray("days")
            // The five arrays are parallel: index i picks the container, name, number, badge and
            // dot views of slot i, in order.
            val containers = intArrayOf(R.id.chrono_day1_container, R.id.chrono_day2_container, R.id.chrono_day3_container, R.id.chrono_day4_container, R.id.chrono_day5_container)
            val dayNames = intArrayOf(R.id.chrono_day1_name, R.id.chrono_day2_name, R.id.chrono_day3_name, R.id.chrono_day4_name, R.id.chrono_day5_name)
            val dayNums = intArrayOf(R.id.chrono_day1_num, R.id.chrono_day2_num, R.id.chrono_day3_num, R.id.chrono_day4_num, R.id.chrono_day5_num)
            val dayLenas = intArrayOf(R.id.chrono_day1_lena, R.id.chrono_day2_lena, R.id.chrono_day3_lena, R.id.chrono_day4_lena, R.id.chrono_day5_lena)
            val dayDots = intArrayOf(R.id.chrono_day1_dot, R.id.chrono_day2_dot, R.id.chrono_day3_dot, R.id.chrono_day4_dot, R.id.chrono_day5_dot)

            var totalEvents = 0
            var selectedDayObj: JSONObject? = null

            if (daysArray != null) {
                // Only the first five entries are shown. With fewer entries, the remaining slots
                // receive no actions and keep the layout's content.
                val maxDays = Math.min(daysArray.length(), 5)
                for (i in 0 until maxDays) {
                    // A null or non-object entry is skipped, so its slot is not restyled and gets
                    // no click target.
                    val dayObj = daysArray.optJSONObject(i) ?: continue
                    // A day counts as today either through its own flag or when its date string
                    // equals the top-level todayDate.
                    val isToday = dayObj.optBoolean("isToday", false) || (dayObj.optString("date") == todayDate)
                    val dayName = dayObj.optString("dayName", "")
                    val dayNumStr = dayObj.optString("dayNum", "")
                    val hasDaughter = dayObj.optBoolean("hasDaughter", false) || hasDaughterGlobal
                    val eventsInDay = dayObj.optJSONArray("events")
                    // A day without an events array counts as zero, both for its dot and for the
                    // footer total.
                    val countEv = eventsInDay?.length() ?: 0
                    totalEvents += countEv

                    // If several slots qualify as today, the last one wins and supplies the title,
                    // banner and cards below.
                    if (isToday) selectedDayObj = dayObj

                    views.setTextViewText(dayNames[i], dayName)
                    views.setTextViewText(dayNums[i], dayNumStr)

                    // Configuration de la pilule (aujourd'hui / jour avec enfant / jour normal)
                    if (isToday) {
                        // The today style is checked first, so it overrides the hasDaughter style
                        // when both apply.
                        views.setInt(containers[i], "setBackgroundResource", R.drawable.widget_real_today_pill_bg)
                        views.setTextColor(dayNames[i], Color.parseColor("#C7D2FE"))
                        views.setTextColor(dayNums[i], Color.parseColor("#FFFFFF"))
                        views.setTextColor(dayLenas[i], Color.parseColor("#FDA4AF")) // Rose pâle
                        // On today's pill the dot never goes blank: 0 or 1 events show one dot,
                        // and 2 or more show two dots.
                        views.setTextViewText(dayDots[i], if (countEv >= 2) "● ●" else "●")
                        views.setTextColor(dayDots[i], Color.parseColor("#FFFFFF"))
                    } else if (hasDaughter) {
                        views.setInt(containers[i], "setBackgroundResource", R.drawable.widget_real_day_lena_bg)
                        views.setTextColor(dayNames[i], Color.parseColor("#E11D48"))
                        views.setTextColor(dayNums[i], Color.parseColor("#0F172A"))
                        views.setTextColor(dayLenas[i], Color.parseColor("#E11D48"))
                        views.setTextViewText(dayDots[i], if (countEv > 0) "●" else "")
                        views.setTextColor(dayDots[i], Color.parseColor("#3B82F6"))
                    } else {
                        views.setInt(containers[i], "setBackgroundResource", R.drawable.widget_real_day_normal_bg)
                        views.setTextColor(dayNames[i], Color.parseColor("#64748B")) // Gris ardoise
                        views.setTextColor(dayNums[i], Color.parseColor("#0F172A"))
                        // Only the plain style clears the badge text; the other two styles keep
                        // the layout's badge text and only recolour it.
                        views.setTextViewText(dayLenas[i], "")
                        views.setTextViewText(dayDots[i], if (countEv > 0) "●" else "")
                        views.setTextColor(dayDots[i], Color.parseColor("#3B82F6"))
                    }

                    // PendingIntent Cliquable du bloc jour
                    val dateStr = dayObj.optString("date")
                    // Request code 1100 + i depends on the slot only. Different days are still
                    // told apart because their data URIs differ.
                    val clickDayPi = PendingIntent.getActivity(
                        context,
                        1100 + i,
                        Intent(context, MainActivity::class.java).apply {
                            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            // The day's date string is passed unencoded as the date query value
                            // for MainActivity.
                            data = Uri.parse("https://planner-app.example/?view=private&date=$dateStr")
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // The tap opens the app on that slot's date.
                    views.setOnClickPendingIntent(containers[i], clickDayPi)
                }
            }

            // Footer count
            views.setTextViewText(R.id.chrono_events_count, "● $totalEvents événements")

            // 3. Titre du jour sélectionné dans la liste
            val todayGlance = root.optJSONObject("todayGlance")
            // The title prefers the selected day's full name, number and month. Without one it
            // uses the todayGlance object, and without that a fixed string.
            val selectedDayTitle = if (selectedDayObj != null) {
                "${selectedDayObj.optString("dayNameFull", "Mercredi")} ${selectedDayObj.optString("dayNum", "7")} ${selectedDayObj.optString("monthName", "Octobre")}"
            } else if (todayGlance != null) {
                "${todayGlance.optString("day_name", "Mercredi")} ${todayGlance.optString("date_full", "7 Octobre")}"
            } else {
                "Mercredi 7 Octobre"
            }
            views.setTextViewText(R.id.chrono_selected_day_title, selectedDayTitle)

            // Bannière de la soirée
            val selectedHasDaughter = selectedDayObj?.optBoolean("hasDaughter", false) ?: hasDaughterGlobal
            // With a today entry, only that day's own hasDaughter decides the banner, and the
            // global flag is ignored. Without one, the global flag alone decides.
            if (selectedHasDaughter) {
                // Top badge visibility and banner style are switched together, so the two states
                // never mix.
                views.setViewVisibility(R.id.chrono_lena_top_badge, View.VISIBLE)
                views.setTextViewText(R.id.chrono_selected_day_badge, "💕 Avec Emma • Soirée protégée (18:30) 💕")
                views.setInt(R.id.chrono_selected_day_badge, "setBackgroundResource", R.drawable.widget_real_banner_lena)
                views.setTextColor(R.id.chrono_selected_day_badge, Color.parseColor("#BE123C"))
            } else {
                views.setViewVisibility(R.id.chrono_lena_top_badge, View.GONE)
                views.setTextViewText(R.id.chrono_selected_day_badge, "✨ Soirée disponible")
                views.setInt(R.id.chrono_selected_day_badge, "setBackgroundResource", R.drawable.widget_real_tag_ort)
                views.setTextColor(R.id.chrono_selected_day_badge, Color.parseColor("#4338CA"))
            }

            // 4. Chronologie des événements (Carte 1 et Carte 2)
            val eventsList = selectedDayObj?.optJSONArray("events")
            // Cards come only from the selected day's first two events; later events are not
            // shown. With no today entry both are null, which gives the placeholder card and a
            // hidden second card.
            val ev1Obj = if (eventsList != null && eventsList.length() > 0) eventsList.optJSONObject(0) else null
            val ev2Obj = if (eventsList != null && eventsList.length() > 1) eventsList.optJSONObject(1) else null

            // Event 1
            if (ev1Obj != null) {
                views.setViewVisibility(R.id.chrono_event1_row, View.VISIBLE)
                // These fallback values are shown when an event lacks a field.
                val startStr = ev1Obj.optString("start", "13:00")
                val endStr = ev1Obj.optString("end", "16:00")
                val titleStr = ev1Obj.optString("title", "Cours")
                val calNameStr = ev1Obj.optString("calName", "ORT")
                val locStr = ev1Obj.optString("location", "")

                views.setTextViewText(R.id.chrono_event1_time_left, startStr)
                // The duration is derived from the same start and end strings shown in the hours
                // line.
                views.setTextViewText(R.id.chrono_event1_duration, computeDurationStr(startStr, endStr))
                views.setTextViewText(R.id.chrono_event1_hours, "$startStr - $endStr")
                views.setTextViewText(R.id.chrono_event1_title, titleStr)

                val calUpper = calNameStr.uppercase()
                // Matching uses substrings of the uppercased name. For example, "Sport" becomes
                // "SPORT", contains "ORT", and takes the first branch's fixed label and style.
                if (calUpper.contains("ORT")) {
                    views.setTextViewText(R.id.chrono_event1_tag_school, "ORT MONTREUIL")
                    views.setInt(R.id.chrono_event1_tag_school, "setBackgroundResource", R.drawable.widget_real_tag_ort)
                    views.setTextColor(R.id.chrono_event1_tag_school, Color.parseColor("#4338CA"))
                    views.setInt(R.id.chrono_event1_stripe, "setBackgroundResource", R.drawable.widget_glance_bar_indigo)
                } else if (calUpper.contains("ECOLE") || calUpper.contains("DIRECTE")) {
                    views.setTextViewText(R.id.chrono_event1_tag_school, "ÉCOLE DIRECTE")
                    views.setInt(R.id.chrono_event1_tag_school, "setBackgroundResource", R.drawable.widget_real_tag_ort)
                    views.setTextColor(R.id.chrono_event1_tag_school, Color.parseColor("#0284C7"))
                    views.setInt(R.id.chrono_event1_stripe, "setBackgroundResource", R.drawable.widget_glance_bar_indigo)
                } else {
                    // Any other calendar name is shown uppercased, with the rose tag and stripe.
                    views.setTextViewText(R.id.chrono_event1_tag_school, calUpper)
                    views.setInt(R.id.chrono_event1_tag_school, "setBackgroundResource", R.drawable.widget_real_tag_rudy)
                    views.setTextColor(R.id.chrono_event1_tag_school, Color.parseColor("#BE123C"))
                    views.setInt(R.id.chrono_event1_stripe, "setBackgroundResource", R.drawable.widget_glance_bar_rose)
                }

                // The second tag always shows the calendar name exactly as received, not
                // uppercased.
                views.setTextViewText(R.id.chrono_event1_tag_cal, calNameStr)

                // The location row is hidden when the field is absent or empty.
                if (locStr.isNotEmpty()) {
                    views.setViewVisibility(R.id.chrono_event1_location, View.VISIBLE)
                    views.setTextViewText(R.id.chrono_event1_location, "📍 $locStr")
                } else {
                    views.setViewVisibility(R.id.chrono_event1_location, View.GONE)
                }

                // The fixed request code 2101 is shared by all widgets; the tap opens the today
                // screen, not the event itself.
                val clickEv1 = PendingIntent.getActivity(
                    context,
                    2101,
                    Intent(context, MainActivity::class.java).apply {
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        data = Uri.parse("https://planner-app.example/?view=private&action=today")
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.chrono_event1_card, clickEv1)
            } else {
                // When there is no first event, the row stays visible with placeholder texts. The
                // tag style, stripe and click target are not set here.
                views.setViewVisibility(R.id.chrono_event1_row, View.VISIBLE)
                views.setTextViewText(R.id.chrono_event1_time_left, "--:--")
                views.setTextViewText(R.id.chrono_event1_duration, "Libre")
                views.setTextViewText(R.id.chrono_event1_tag_school, "DISPONIBLE")
                views.setTextViewText(R.id.chrono_event1_tag_cal, "Marc")
                views.setTextViewText(R.id.chrono_event1_hours, "Toute la journée")
                views.setTextViewText(R.id.chrono_event1_title, "Aucun rendez-vous restant aujourd'hui")
                views.setViewVisibility(R.id.chrono_event1_location, View.GONE)
            }

            // Event 2
            if (ev2Obj != null) {
                views.setViewVisibility(R.id.chrono_event2_row, View.VISIBLE)
                val startStr = ev2Obj.optString("start", "14:00")
                val endStr = ev2Obj.optString("end", "17:30")
                val titleStr = ev2Obj.optString("title", "Rendez-vous")
                val calNameStr = ev2Obj.optString("calName", "Marc Dupont")

                views.setTextViewText(R.id.chrono_event2_time_left, startStr)
                views.setTextViewText(R.id.chrono_event2_duration, computeDurationStr(startStr, endStr))
                views.setTextViewText(R.id.chrono_event2_hours, "$startStr - $endStr")
                views.setTextViewText(R.id.chrono_event2_title, titleStr)

                val calUpper = calNameStr.uppercase()
                // Unlike card 1, card 2's tag always shows the uppercased name itself. Only its
                // colours depend on the substring match.
                views.setTextViewText(R.id.chrono_event2_tag_school, calUpper)
                // Card 2 has no separate school-portal style: "ECOLE" alone picks the indigo
                // style, with no fixed label.
                if (calUpper.contains("ORT") || calUpper.contains("ECOLE")) {
                    views.setInt(R.id.chrono_event2_tag_school, "setBackgroundResource", R.drawable.widget_real_tag_ort)
                    views.setTextColor(R.id.chrono_event2_tag_school, Color.parseColor("#4338CA"))
                    views.setInt(R.id.chrono_event2_stripe, "setBackgroundResource", R.drawable.widget_glance_bar_indigo)
                } else {
                    views.setInt(R.id.chrono_event2_tag_school, "setBackgroundResource", R.drawable.widget_real_tag_rudy)
                    views.setTextColor(R.id.chrono_event2_tag_school, Color.parseColor("#BE123C"))
                    views.setInt(R.id.chrono_event2_stripe, "setBackgroundResource", R.drawable.widget_glance_bar_rose)
                }

                val clickEv2 = PendingIntent.getActivity(
                    context,
                    2102,
                    Intent(context, MainActivity::class.java).apply {
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        data = Uri.parse("https://planner-app.example/?view=private&action=today")
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.chrono_event2_card, clickEv2)
            } else {
                // The second card is hidden entirely when the selected day has fewer than two
                // events.
                views.setViewVisibility(R.id.chrono_event2_row, View.GONE)
            }
        } catch (e: Exception) {
            // The widget may end up partly restyled, because earlier actions on the views are not
            // rolled back.
            e.printStackTrace()
        }
    }

    /**
     * Converts two H:MM or HH:MM strings to minutes since midnight and formats their difference.
     * For example, 13:00 to 16:00 gives 180 minutes, which is "3h 00", and 14:00 to 17:30 gives
     * 210, which is "3h 30min".
     */
    private fun computeDurationStr(startHHMM: String, endHHMM: String): String {
        try {
            val startParts = startHHMM.split(":")
            val endParts = endHHMM.split(":")
            // Only the first two parts are read, so "13:00:45" is treated as 13:00. A string
            // without a colon throws on index 1 and returns "" through the catch.
            val startTotal = startParts[0].toInt() * 60 + startParts[1].toInt()
            val endTotal = endParts[0].toInt() * 60 + endParts[1].toInt()
            val diff = endTotal - startTotal
            // An end equal to or before the start returns an empty string. This includes spans
            // past midnight: 23:00 to 01:00 gives −1320.
            if (diff <= 0) return ""
            val hours = diff / 60
            val minutes = diff % 60
            // Minutes are not zero-padded: 14:00 to 15:05 gives 65, which is "1h 5min".
            return if (minutes == 0) "${hours}h 00" else "${hours}h ${minutes}min"
        } catch (e: Exception) {
            // Non-numeric parts or missing colons produce an empty duration instead of an
            // exception.
            return ""
        }
    }
}
