/*
 * Home-screen widget that shows today's record count from the server. Both the system's onUpdate
 * and any in-app caller go through refreshAll. refreshAll builds an ApiClient from the saved
 * Prefs, fetches the records in a coroutine on the main dispatcher, and pushes a single
 * RemoteViews to every widget of this class. The view shows the count, or a dash when the fetch
 * fails.
 */
package com.fenrivio.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 桌面小部件：显示今天的次数，数据取自服务器。 */
class SiJiWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) = refreshAll(context)

    companion object {
        /** 重新拉取今天的次数并刷新所有小部件。 */
        fun refreshAll(context: Context) {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(appContext, SiJiWidget::class.java))
            // With no widgets placed, it returns before any client is built or request is sent.
            if (ids.isEmpty()) return
            val prefs = Prefs(appContext)
            // The callback writes any new cookie back into Prefs, so later requests can reuse the
            // session.
            val api = ApiClient(prefs.baseUrl, prefs.username, prefs.password, prefs.cookie) { prefs.cookie = it }
            CoroutineScope(Dispatchers.Main).launch {
                // Any exception during the fetch becomes null, and the widget shows "–". A day
                // missing from byDate shows 0.
                val count = runCatching { api.fetchRecords().byDate[Fmt.todayKey()]?.count ?: 0 }.getOrNull()
                val views = RemoteViews(appContext.packageName, R.layout.widget)
                views.setTextViewText(R.id.widget_count, count?.toString() ?: "–")
                // The same views are applied to every widget id at once.
                manager.updateAppWidget(ids, views)
            }
        }
    }
}
