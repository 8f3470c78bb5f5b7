package com.pelsalor.motivation

import android.app.Application
import android.content.Context
import android.os.Looper
import com.pelsalor.motivation.app.RingApp
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File

/**
 * Base of the app's tests. Robolectric creates RingApp from the manifest for every test; this
 * does the host's part around it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val temp = TemporaryFolder()

    val app: RingApp get() = RingApp.instance!!

    @Before
    fun joinApp() {
        // The Firebase stand-in works on a copy of its sample folder, so writes stay in the test.
        val firebase = temp.newFolder("firebase")
        File("stubs/firebase-data").copyRecursively(firebase)
        System.setProperty("firebase.stub.dir", firebase.path)
        // The device's part: its player knows every sound it is given.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * One process holds one RingApp, so the app's top-level `app` and `prefs` lazies keep the
     * first; Robolectric makes a new RingApp for every test, so they are emptied after each test
     * (and before the first), and the next RingApp.onCreate fills them again.
     */
    @After
    fun forget() = forgetApp()

    companion object {
        @JvmStatic
        @BeforeClass
        fun forgetApp() {
            val globals = Class.forName("com.pelsalor.motivation.app.RingAppKtKt")
            val none = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)
            for ((name, init) in listOf("app\$delegate" to { RingApp.instance!! }, "prefs\$delegate" to { RingApp.prefs!! })) {
                val lazy = globals.getDeclaredField(name).apply { isAccessible = true }.get(null)
                lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }.set(lazy, init)
                lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, none)
            }
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A new RingApp on the same stored data, as after the process is started again.
     */
    fun restartApp(): RingApp = RingApp().apply {
        ReflectionHelpers.callInstanceMethod<Any>(Application::class.java, this, "attach",
            ClassParameter.from(Context::class.java, app.baseContext))
        onCreate()
    }
}
