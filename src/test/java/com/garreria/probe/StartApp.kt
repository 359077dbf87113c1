package com.garreria.probe

import android.app.Activity
import com.garreria.probe.core.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The host for the README's start command: brings up the stand-ins, points the app at them,
 * starts the Application again with those settings, opens the launcher screen (or
 * -Dactivity=Name) and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Stubs.pointAt(app)
        app.onCreate()
        Stubs.waitFor { Prefs(app).syncNotesFetchedAt > 0L }
        val name = System.getProperty("activity")?.takeIf { it.isNotBlank() } ?: "AnalysisSettingsActivity"
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName("com.garreria.probe.$name") as Class<out Activity>
        val activity = Robolectric.buildActivity(cls).setup().get()
        println("== $name ==")
        Stubs.texts(activity.window.decorView).filter { it.isNotBlank() }.forEach(::println)
    }
}
