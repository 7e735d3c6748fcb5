package com.solreza.homeagent

import android.content.Context
import com.solreza.homeagent.data.local.AppDatabaseHelper
import org.robolectric.Robolectric

/** Shared test helpers: Robolectric gives each test a new app, while the helper's singleton lives on. */
object TestSupport {
    /** Drops the process-wide AppDatabaseHelper so that the next getInstance opens this test's database. */
    fun resetDatabaseSingleton() {
        val field = AppDatabaseHelper::class.java.getDeclaredField("instance")
        field.isAccessible = true
        (field.get(null) as AppDatabaseHelper?)?.close()
        field.set(null, null)
    }

    /**
     * Starts the content providers the manifest declares, as the platform does when the app's
     * process starts (Robolectric doesn't): WorkManager's start-up and Firebase's initialisation.
     */
    fun startManifestProviders() {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.solreza.homeagent.androidx-startup")
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider::class.java, "com.solreza.homeagent.firebaseinitprovider")
    }

    fun freshDatabase(context: Context): AppDatabaseHelper {
        resetDatabaseSingleton()
        return AppDatabaseHelper.getInstance(context)
    }
}
