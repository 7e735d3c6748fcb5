package com.solreza.homeagent

import android.content.Context
import com.solreza.homeagent.data.local.AppDatabaseHelper

/** Shared test helpers: Robolectric gives each test a new app, while the helper's singleton lives on. */
object TestSupport {
    /** Drops the process-wide AppDatabaseHelper so that the next getInstance opens this test's database. */
    fun resetDatabaseSingleton() {
        val field = AppDatabaseHelper::class.java.getDeclaredField("instance")
        field.isAccessible = true
        (field.get(null) as AppDatabaseHelper?)?.close()
        field.set(null, null)
    }

    fun freshDatabase(context: Context): AppDatabaseHelper {
        resetDatabaseSingleton()
        return AppDatabaseHelper.getInstance(context)
    }
}
