/*
 * Turns a cached JSON agenda, read from shared preferences, into a flat list of widget rows and
 * renders each row as RemoteViews. onDataSetChanged rebuilds the private items list from the
 * "days" array. Each day gets a header, then either an empty-day message or its events, and
 * today's section also gets a current-time marker. getViewAt reads that list by position and picks
 * one of four layouts by row kind, colours it for light or dark mode and attaches a click fill-in
 * intent. getCount and getViewAt only reflect what the last onDataSetChanged built, and onDestroy
 * empties the list.
 */
package fr.drarenix.superagenda

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The context supplies the shared preferences, the package name used to inflate each layout, and
 * the argument for the dark-mode check.
 */
class SuperAgendaWidgetViewsFactory(
    private val context: Context,
    private val intent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * There are four row kinds, which matches getViewTypeCount returning 4; each kind gets its own
     * layout in getViewAt.
     */
    private sealed class AgendaItem {
        /**
         * The title is already composed, including any today or tomorrow prefix. countText is
         * either the free label or "N RDV". The date is only used to build the click URI.
         */
        data class DayHeader(
            val date: String,
            val title: String,
            val isToday: Boolean,
            val isTomorrow: Boolean,
            val isWeekend: Boolean,
            val hasDaughter: Boolean,
            val custodyTitle: String,
            val countText: String
        ) : AgendaItem()

        /**
         * Start and end stay raw strings for display. isCurrent and isPassed are fixed when the
         * list is built against the Paris clock, so they only change on the next data refresh.
         */
        data class Event(
            val date: String,
            val title: String,
            val subtitle: String,
            val startTime: String,
            val endTime: String,
            val color: String,
            val isCurrent: Boolean,
            val isPassed: Boolean
        ) : AgendaItem()

        /**
         * The label is the formatted clock text, for example "14:05 • MAINTENANT".
         */
        data class TimeMarker(
            val label: String
        ) : AgendaItem()

        data class EmptyDay(
            val message: String
        ) : AgendaItem()
    }

    /**
     * The list order is the display order, and getItemId uses the position in this list as the id.
     */
    private val items: MutableList<AgendaItem> = mutableListOf()

    override fun onCreate() {}

    /**
     * The list is cleared first, so a missing cache leaves it empty and a parse failure leaves
     * whatever rows were added before the error.
     */
    override fun onDataSetChanged() {
        items.clear()
        val prefs = context.getSharedPreferences("super_agenda_widget_prefs", Context.MODE_PRIVATE)
        // The stream key is preferred and the compact key is the fallback; if both are absent the
        // method returns with no rows.
        val jsonStr = prefs.getString("cached_json_stream", null) ?: prefs.getString("cached_json_compact", null) ?: return

        try {
            val rootJson = JSONObject(jsonStr)
            // A root object without a "days" array yields an empty list.
            val days = rootJson.optJSONArray("days") ?: return

            // Date local actuelle en France
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"), Locale.FRANCE)
            // The hour and minute come from the Europe/Paris zone whatever the device zone is.
            val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            val currentMinute = calendar.get(Calendar.MINUTE)
            // For example, 14:05 gives 14 * 60 + 5 = 845.
            val currentMinutesTotal = currentHour * 60 + currentMinute
            // The string is computed once, so every marker in one refresh shows the same time.
            val currentTimeStr = String.format(Locale.FRANCE, "%02d:%02d • MAINTENANT", currentHour, currentMinute)

            for (i in 0 until days.length()) {
                // Entries that are not objects are skipped entirely, without a header.
                val dayObj = days.optJSONObject(i) ?: continue
                // optString returns an empty string for missing keys, so any part of the header
                // title may be blank.
                val date = dayObj.optString("date")
                val isToday = dayObj.optBoolean("isToday", false)
                val isTomorrow = dayObj.optBoolean("isTomorrow", false)
                val isWeekend = dayObj.optBoolean("isWeekend", false)
                val hasDaughter = dayObj.optBoolean("hasDaughter", false)
                val custodyTitle = dayObj.optString("custodyTitle")
                val dayNameFull = dayObj.optString("dayNameFull")
                val dayNum = dayObj.optString("dayNum")
                val monthName = dayObj.optString("monthName")

                val events = dayObj.optJSONArray("events")
                // A missing events array counts as zero events, so the day is treated as free.
                val eventCount = events?.length() ?: 0

                // If both isToday and isTomorrow are set, the today prefix wins.
                val headerTitle = when {
                    isToday -> "Aujourd'hui • $dayNameFull $dayNum $monthName"
                    isTomorrow -> "Demain • $dayNameFull $dayNum $monthName"
                    else -> "$dayNameFull $dayNum $monthName"
                }
                // For example, three events give "3 RDV".
                val countText = if (eventCount == 0) "🟢 Libre" else "$eventCount RDV"

                // 1. En-tête DayHeader
                items.add(
                    AgendaItem.DayHeader(
                        date,
                        headerTitle,
                        isToday,
                        isTomorrow,
                        isWeekend,
                        hasDaughter,
                        custodyTitle,
                        countText
                    )
                )

                // 2. Cours ou vide
                if (eventCount == 0) {
                    // The checks run in order: today, then hasDaughter, then weekend, then the
                    // generic message. Only today gets a time marker ahead of its message.
                    if (isToday) {
                        items.add(AgendaItem.TimeMarker(currentTimeStr))
                        items.add(AgendaItem.EmptyDay("🟢 Aucun cours ni rendez-vous aujourd'hui"))
                    } else if (hasDaughter) {
                        // An event-free day flagged hasDaughter gets its own message, checked
                        // before the weekend case.
                        items.add(AgendaItem.EmptyDay("🌸 Journée consacrée à Emma"))
                    } else if (isWeekend) {
                        items.add(AgendaItem.EmptyDay("🌴 Week-end 100% disponible"))
                    } else {
                        items.add(AgendaItem.EmptyDay("🟢 Aucun cours ni rendez-vous prévu"))
                    }
                } else {
                    // This flag ensures today's section holds exactly one marker, either before an
                    // event or after the last one.
                    var markerAdded = false
                    for (j in 0 until eventCount) {
                        // Null entries are skipped here but still count toward the "N RDV" total
                        // in the header.
                        val evtObj = events?.optJSONObject(j) ?: continue
                        // Missing fields fall back to placeholder text, and the colour falls back
                        // to "indigo".
                        val evtTitle = evtObj.optString("title", "Cours / Rendez-vous")
                        val evtStart = evtObj.optString("start", "--:--")
                        val evtEnd = evtObj.optString("end", "--:--")
                        val evtColor = evtObj.optString("color", "indigo")

                        // Calcul temporal du créneau pour isCurrent / isPassed
                        val startParts = evtStart.split(":")
                        val endParts = evtEnd.split(":")
                        // "09:30" gives 9 * 60 + 30 = 570. A number part that doesn't parse counts
                        // as 0, so "--:--" gives 0. A string with no colon gives 0 for the start
                        // and 1440 for the end.
                        val startMinutes = if (startParts.size >= 2) {
                            (startParts[0].toIntOrNull() ?: 0) * 60 + (startParts[1].toIntOrNull() ?: 0)
                        } else 0
                        val endMinutes = if (endParts.size >= 2) {
                            (endParts[0].toIntOrNull() ?: 0) * 60 + (endParts[1].toIntOrNull() ?: 0)
                        } else 1440

                        // Take now = 845 and an event from 14:00 to 15:00 (840–900): 845 ≥ 840 and
                        // 845 < 900, so it is current. On any other day both flags stay false.
                        val isCurrent = isToday && currentMinutesTotal >= startMinutes && currentMinutesTotal < endMinutes
                        // An event whose end equals the current minute already counts as passed,
                        // not current.
                        val isPassed = isToday && currentMinutesTotal >= endMinutes

                        // Injection de l'indicateur d'heure actuelle avant le premier cours en cours ou à venir
                        if (isToday && !markerAdded) {
                            // The marker goes before the first event that hasn't ended yet. With
                            // events 08:00–09:00 and 14:00–15:00 at 845, it lands between them.
                            // Its placement follows the order of the events array.
                            if (currentMinutesTotal < startMinutes || (currentMinutesTotal >= startMinutes && currentMinutesTotal < endMinutes)) {
                                items.add(AgendaItem.TimeMarker(currentTimeStr))
                                markerAdded = true
                            }
                        }

                        // The location is trimmed, and a blank one is left out of the subtitle.
                        val locPart = evtObj.optString("location", "").trim()
                        val calNamePart = evtObj.optString("calName", "").trim()
                        val locationParts = mutableListOf<String>()
                        if (locPart.isNotEmpty()) locationParts.add("📍 $locPart")
                        // A calendar name equal to the literal here is left out of the subtitle.
                        if (calNamePart.isNotEmpty() && calNamePart != "Alex Martin") locationParts.add("🏫 $calNamePart")
                        // This yields an empty string when neither part is present, and getViewAt
                        // then hides the subtitle view.
                        val subtitle = locationParts.joinToString("  •  ")

                        items.add(
                            AgendaItem.Event(
                                date,
                                evtTitle,
                                subtitle,
                                evtStart,
                                evtEnd,
                                evtColor,
                                isCurrent,
                                isPassed
                            )
                        )
                    }
                    // Si aujourd'hui est après la fin de tous les cours
                    if (isToday && !markerAdded) {
                        // This case means every event today has ended, so the marker goes after
                        // the last one.
                        items.add(AgendaItem.TimeMarker(currentTimeStr))
                    }
                }
            }
        } catch (e: Exception) {
            // The exception is only logged; rows added before it stay in the list.
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // This empties the list so getCount returns 0 afterwards.
        items.clear()
    }

    override fun getCount() = items.size

    /**
     * An out-of-range position returns null instead of throwing.
     */
    override fun getViewAt(position: Int): RemoteViews? {
        if (position < 0 || position >= items.size) return null
        return try {
            // The theme is checked for every row, so one list can switch between dark and light as
            // rows are rebuilt.
            val isDark = SuperAgendaThemeHelper.isDarkMode(context)
            val item = items[position]

            // Every branch sets the visibility of the tag and badge both ways, so the layout's
            // default visibility has no effect.
            if (item is AgendaItem.DayHeader) {
                val remote = RemoteViews(context.packageName, R.layout.widget_item_day_header)
                remote.setTextViewText(R.id.day_header_title, item.title)
                remote.setTextViewText(R.id.day_header_count_badge, item.countText)

                if (isDark) {
                    remote.setInt(R.id.day_header_divider, "setBackgroundColor", Color.parseColor("#1E293B")) // Slate-800
                    remote.setTextColor(R.id.day_header_title, Color.parseColor("#F8FAFC")) // Slate-50
                    remote.setInt(R.id.day_header_count_badge, "setBackgroundResource", R.drawable.widget_btn_secondary_dark)
                    remote.setTextColor(R.id.day_header_count_badge, Color.parseColor("#94A3B8")) // Slate-400
                } else {
                    remote.setInt(R.id.day_header_divider, "setBackgroundColor", Color.parseColor("#F1F5F9")) // Slate-100
                    remote.setTextColor(R.id.day_header_title, Color.parseColor("#0F172A")) // Slate-900
                    remote.setInt(R.id.day_header_count_badge, "setBackgroundResource", R.drawable.widget_btn_secondary)
                    remote.setTextColor(R.id.day_header_count_badge, Color.parseColor("#64748B")) // Slate-500
                }

                // Tag "AUJOURD'HUI" / "DEMAIN" / "WEEK-END"
                if (item.isToday) {
                    // One view serves all three tags, with today taking precedence over tomorrow
                    // and tomorrow over weekend.
                    remote.setTextViewText(R.id.day_header_tag_today, "AUJOURD'HUI")
                    remote.setTextColor(R.id.day_header_tag_today, Color.parseColor(if (isDark) "#818CF8" else "#4F46E5"))
                    remote.setInt(R.id.day_header_tag_today, "setBackgroundResource", R.drawable.widget_badge_today)
                    remote.setViewVisibility(R.id.day_header_tag_today, View.VISIBLE)
                } else if (item.isTomorrow) {
                    remote.setTextViewText(R.id.day_header_tag_today, "DEMAIN")
                    remote.setTextColor(R.id.day_header_tag_today, Color.parseColor(if (isDark) "#38BDF8" else "#0284C7"))
                    remote.setInt(R.id.day_header_tag_today, "setBackgroundResource", R.drawable.widget_badge_tomorrow)
                    remote.setViewVisibility(R.id.day_header_tag_today, View.VISIBLE)
                } else if (item.isWeekend) {
                    remote.setTextViewText(R.id.day_header_tag_today, "WEEK-END")
                    remote.setTextColor(R.id.day_header_tag_today, Color.parseColor(if (isDark) "#94A3B8" else "#475569"))
                    remote.setInt(R.id.day_header_tag_today, "setBackgroundResource", R.drawable.widget_badge_weekend)
                    remote.setViewVisibility(R.id.day_header_tag_today, View.VISIBLE)
                } else {
                    remote.setViewVisibility(R.id.day_header_tag_today, View.GONE)
                }

                // Badge de garde
                if (item.hasDaughter) {
                    // An empty custody title falls back to the default label.
                    val cTitle = if (item.custodyTitle.isNotEmpty()) item.custodyTitle else "🌸 Emma"
                    remote.setTextViewText(R.id.day_header_daughter_badge, cTitle)
                    remote.setInt(R.id.day_header_daughter_badge, "setBackgroundResource", if (isDark) {
                        R.drawable.widget_glance_lena_pill
                    } else {
                        R.drawable.widget_badge_daughter
                    })
                    remote.setTextColor(R.id.day_header_daughter_badge, Color.parseColor(if (isDark) "#FDA4AF" else "#BE123C"))
                    remote.setViewVisibility(R.id.day_header_daughter_badge, View.VISIBLE)
                } else {
                    remote.setViewVisibility(R.id.day_header_daughter_badge, View.GONE)
                }

                // The fill-in intent carries only a data URI with the day's date, and it is merged
                // into the collection's click template.
                val fi = Intent()
                fi.data = Uri.parse("https://planner.example/?view=private&date=${item.date}")
                remote.setOnClickFillInIntent(R.id.day_header_root, fi)
                remote
            } 
            else if (item is AgendaItem.TimeMarker) {
                val remote = RemoteViews(context.packageName, R.layout.widget_item_time_indicator)
                remote.setTextViewText(R.id.time_indicator_label, item.label)
                remote.setTextColor(R.id.time_indicator_label, Color.parseColor(if (isDark) "#818CF8" else "#4F46E5"))
                val fi = Intent()
                // A marker click uses a "today" action instead of a date.
                fi.data = Uri.parse("https://planner.example/?view=private&action=today")
                remote.setOnClickFillInIntent(R.id.time_indicator_root, fi)
                remote
            }
            else if (item is AgendaItem.Event) {
                val remote = RemoteViews(context.packageName, R.layout.widget_item_event)
                remote.setTextViewText(R.id.event_start_time, item.startTime)
                remote.setTextViewText(R.id.event_end_time, item.endTime)
                remote.setTextViewText(R.id.event_title, item.title)

                if (item.subtitle.isNotEmpty()) {
                    remote.setTextViewText(R.id.event_subtitle, item.subtitle)
                    remote.setTextColor(R.id.event_subtitle, Color.parseColor(if (isDark) "#94A3B8" else "#64748B"))
                    remote.setViewVisibility(R.id.event_subtitle, View.VISIBLE)
                } else {
                    remote.setViewVisibility(R.id.event_subtitle, View.GONE)
                }

                // Couleurs
                val barColor = if (isDark) when (item.color) {
                    "emerald" -> Color.parseColor("#34D399")
                    "rose" -> Color.parseColor("#F43F5E")
                    "amber" -> Color.parseColor("#FBBF24")
                    else -> Color.parseColor("#818CF8")
                } else when (item.color) {
                    "emerald" -> Color.parseColor("#059669")
                    "rose" -> Color.parseColor("#E11D48")
                    "amber" -> Color.parseColor("#D97706")
                    else -> Color.parseColor("#4F46E5")
                }

                // Current beats passed, which beats future. barColor is only applied in the future
                // branch, and a current event always uses red regardless of its colour.
                if (item.isCurrent) {
                    remote.setInt(R.id.event_item_root, "setBackgroundResource", R.drawable.widget_event_card_active)
                    remote.setInt(R.id.event_color_bar, "setBackgroundColor", Color.parseColor(if (isDark) "#EF4444" else "#DC2626"))
                    remote.setTextColor(R.id.event_start_time, Color.parseColor(if (isDark) "#F87171" else "#DC2626"))
                    remote.setTextColor(R.id.event_end_time, Color.parseColor(if (isDark) "#F87171" else "#DC2626"))
                    remote.setTextColor(R.id.event_title, Color.parseColor(if (isDark) "#FECACA" else "#991B1B"))
                    remote.setViewVisibility(R.id.event_now_badge, View.VISIBLE)
                } else if (item.isPassed) {
                    remote.setInt(R.id.event_item_root, "setBackgroundResource", if (isDark) R.drawable.widget_event_card_dark else R.drawable.widget_event_card_past)
                    remote.setInt(R.id.event_color_bar, "setBackgroundColor", Color.parseColor(if (isDark) "#475569" else "#CBD5E1"))
                    remote.setTextColor(R.id.event_start_time, Color.parseColor(if (isDark) "#64748B" else "#94A3B8"))
                    remote.setTextColor(R.id.event_end_time, Color.parseColor(if (isDark) "#64748B" else "#94A3B8"))
                    // The passed title uses the same grey in both themes.
                    remote.setTextColor(R.id.event_title, Color.parseColor("#64748B"))
                    remote.setViewVisibility(R.id.event_now_badge, View.GONE)
                } else {
                    // Futur
                    if (isDark) {
                        // In dark mode every future event shares one card background; only the bar
                        // carries the event colour.
                        remote.setInt(R.id.event_item_root, "setBackgroundResource", R.drawable.widget_event_card_dark)
                        remote.setInt(R.id.event_color_bar, "setBackgroundColor", barColor) // Conserve la couleur spécifique (vert/rose/bleu) même en mode sombre !
                        remote.setTextColor(R.id.event_start_time, Color.parseColor("#F8FAFC"))
                        remote.setTextColor(R.id.event_end_time, Color.parseColor("#94A3B8"))
                        remote.setTextColor(R.id.event_title, Color.parseColor("#F8FAFC"))
                    } else {
                        // In light mode the card background follows the event colour. Unknown
                        // names fall to indigo, matching barColor's fallback.
                        val cardDrawable = when (item.color) {
                            "emerald" -> R.drawable.widget_event_card_emerald
                            "rose" -> R.drawable.widget_event_card_rose
                            "amber" -> R.drawable.widget_event_card_amber
                            else -> R.drawable.widget_event_card_indigo
                        }
                        remote.setInt(R.id.event_item_root, "setBackgroundResource", cardDrawable)
                        remote.setInt(R.id.event_color_bar, "setBackgroundColor", barColor)
                        remote.setTextColor(R.id.event_start_time, Color.parseColor("#0F172A"))
                        remote.setTextColor(R.id.event_end_time, Color.parseColor("#64748B"))
                        remote.setTextColor(R.id.event_title, Color.parseColor("#1E293B"))
                    }
                    // The now badge is hidden here because only a current event shows it.
                    remote.setViewVisibility(R.id.event_now_badge, View.GONE)
                }

                val fi = Intent()
                fi.data = Uri.parse("https://planner.example/?view=private&date=${item.date}")
                remote.setOnClickFillInIntent(R.id.event_item_root, fi)
                remote
            }
            else if (item is AgendaItem.EmptyDay) {
                // This row shows the message text chosen in onDataSetChanged, for example the
                // weekend message.
                val remote = RemoteViews(context.packageName, R.layout.widget_item_empty_day)
                remote.setTextViewText(R.id.empty_day_text, item.message)
                remote.setTextColor(R.id.empty_day_text, Color.parseColor(if (isDark) "#94A3B8" else "#64748B"))
                val fi = Intent()
                // An empty-day click opens the view without a date.
                fi.data = Uri.parse("https://planner.example/?view=private")
                remote.setOnClickFillInIntent(R.id.empty_day_root, fi)
                remote
            } else {
                null
            }
        } catch (e: Throwable) {
            // Any Throwable, such as a failed inflate or colour parse, is logged and turns that
            // one row into a null view.
            e.printStackTrace()
            null
        }
    }

    /**
     * Returning null lets the host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? = null
    /**
     * This must stay equal to the number of row kinds and their layouts.
     */
    override fun getViewTypeCount() = 4
    /**
     * Ids are positions, so they change whenever rows shift, which is consistent with hasStableIds
     * returning false.
     */
    override fun getItemId(position: Int) = position.toLong()
    override fun hasStableIds() = false
}
