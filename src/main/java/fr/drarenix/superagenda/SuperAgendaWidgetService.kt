/*
 * Builds a new SuperAgendaWidgetViewsFactory for each adapter request, from the application
 * context and the widget's intent.
 */
package fr.drarenix.superagenda

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the list widget its rows.
 */
class SuperAgendaWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return SuperAgendaWidgetViewsFactory(applicationContext, intent)
    }
}
