package fr.drarenix.superagenda

import android.content.Context
import android.content.res.Configuration

object SuperAgendaThemeHelper {

    /**
     * The widgets follow the system theme: dark when the configuration's night mode is on.
     */
    fun isDarkMode(context: Context): Boolean {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return nightMode == Configuration.UI_MODE_NIGHT_YES
    }
}
