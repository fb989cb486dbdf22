package tv.own.owntv

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.media.AudioTrack
import android.view.Choreographer
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import standin.panel.PanelApiServer
import standin.provider.ProviderServer
import standin.sports.SportsFeedServer
import standin.weather.WeatherServer
import tv.own.owntv.core.brand.AppRestartActivity
import tv.own.owntv.core.launcher.LauncherContinuationItem
import tv.own.owntv.core.launcher.LauncherContinuationKind
import tv.own.owntv.core.launcher.LauncherIntegrationRepository

/**
 * The start command (README): the stand-in servers on loopback, then the app as Android launches it
 * (the manifest's Application, then its TV launcher activity) on a 1920x1080 TV, driven by a script
 * of remote steps, one a line: a key (DPAD_UP/DOWN/LEFT/RIGHT, DPAD_CENTER, BACK, MENU, a digit or
 * any KEYCODE_ name), `hold KEY` (a long press), `type TEXT` into the focused field, `wait MS` of the
 * app's time, `screenshot NAME` (target/screens/NAME.png), `home KIND ID` (a TV home row's item). The text on
 * screen is printed after each step.
 *
 *     mvn -q -B test-compile surefire:test -Dtest=AppRunner -Dscript=FILE
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [PacedAudioTrack::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    /** The window that has window focus, and so the keys. */
    private var focused: View? = null

    /** The key held down by a `hold` (its code and down time), while it is held. */
    private var held: Pair<Int, Long>? = null

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("-Dscript=FILE names the script"))
        // The host's native graphics set up their JNI class constants (java.io.FileDescriptor, java.nio buffers) on
        // first use through one JNIEnv kept for all threads: the image loader's first decodes, on several threads at
        // once, set it up with another thread's JNIEnv and aborted the JVM ("JniConstants: Class not found").
        // The host sets it up once, here on the main thread, before the app's threads start (a device's zygote has it set up).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        val provider = ProviderServer.start(Integer.getInteger("providerPort", 0), File("stubs/standin/provider/data"))
        val sports = SportsFeedServer(0, File("stubs/standin/sports/feed.tsv"), 600)
        val weather = WeatherServer(0).start()
        // The app's singles are made on first use, so these reach them before anything asks.
        val koin = GlobalContext.get()
        koin.setProperty("sportsBaseUrl", sports.baseUrl())
        koin.setProperty("weatherBaseUrl", "http://127.0.0.1:${weather.port}/")
        println("provider: ${provider.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus")
        // -Dpanel: the deployment names a panel, the panel stand-in listing the provider stand-in.
        val panel = System.getProperty("panel")?.let { PanelApiServer(0, listOf(PanelApiServer.Entry("Stand-in provider", provider.baseUrl())),
            listOf(PanelApiServer.HomeTitle("Night Chase", 1, "${provider.baseUrl()}/logo/202.png", null),
                PanelApiServer.HomeTitle("River Town", 2, "${provider.baseUrl()}/logo/301.png", null, series = true))).start() }
        panel?.let { koin.setProperty("panelBaseUrl", it.baseUrl); println("panel: ${it.baseUrl}") }
        val app = RuntimeEnvironment.getApplication()
        // The remote: a real (not virtual) D-pad device, as a TV's remote is to the app.
        shadowOf(app.getSystemService(InputManager::class.java)).addInputDevice(
            InputDevice.Builder().setId(REMOTE).setName("remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build(),
        )
        // Not in touch mode, as a TV is and as the remote's keys keep it: a window that opens (a dialog's) opens out of it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // The TV's network: online and validated, as with Wi-Fi (Robolectric's default network has no internet
        // capability; WorkManager's network constraint asks for a validated one).
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // The TV's shared storage is target/storage, and the user granted the app all-files access.
        ShadowEnvironment.setExternalStorageDirectory(File("target/storage").absoluteFile.apply { mkdirs() }.toPath())
        ShadowEnvironment.addExternalDir("storage")
        // A playlist downloaded there (the provider stand-in's M3U), for "Choose a local file": Download/playlist.m3u.
        File("target/storage/Download/playlist.m3u").apply { parentFile.mkdirs() }
            .writeBytes(URL("${provider.baseUrl()}/get.php?username=demo&password=secret&type=m3u_plus").readBytes())
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        // The launcher entry is the enabled icon alias; it opens MainActivity or one of its icon subclasses.
        fun start(component: ComponentName? = null) =
            (component?.let { app.packageManager.getActivityInfo(it, 0) } ?: app.packageManager.queryIntentActivities(launch, 0).first().activityInfo).let { entry ->
            println("launcher: ${entry.name}")
            Robolectric.buildActivity(Class.forName(entry.targetActivity ?: entry.name).asSubclass(MainActivity::class.java), launch)
                .setup().windowFocusChanged(true).also { focused = it.get().window.decorView }
        }
        var activity = start()
        // A device's frames: each one's traversal, after the frame's recomposition, lays the changed
        // Compose views out, a frame's time apart; Robolectric draws no window, and so lays none out.
        val traversal = object : Runnable {
            override fun run() {
                focusNewestWindow()
                layoutScreens()
                Choreographer.getInstance().postCallbackDelayed(Choreographer.CALLBACK_TRAVERSAL, this, null, 16)
            }
        }
        traversal.run()
        // The app's own activities opened over the launcher's (the panel hub), newest last.
        val over = ArrayList<ActivityController<out Activity>>()
        try {
            settle(500)
            for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                if (line.startsWith("home ")) {
                    // OK on the app's item in a row of the TV's home screen: its intent reaches the running (singleTask) activity.
                    val (kind, id) = line.split(' ').drop(1)
                    activity.newIntent(koin.get<LauncherIntegrationRepository>().openIntent(
                        LauncherContinuationItem(LauncherContinuationKind.valueOf(kind.uppercase()), id.toLong(), id.toLong(), "", lastEngagementMs = 0L)))
                    settle(500)
                } else step(line)
                println("> $line")
                // The app restarting itself (AppRestartActivity, after an icon change): its activity goes and the
                // launcher entry opens again, as the system would; the process (Koin, the database) stays here.
                val next = shadowOf(app).nextStartedActivity
                if (next?.component?.className == AppRestartActivity::class.java.name) {
                    activity.pause().stop().destroy()
                    activity = start(ComponentName.unflattenFromString(next.getStringExtra(AppRestartActivity.EXTRA_COMPONENT)!!))
                    settle(500)
                } else if (next?.component?.packageName == app.packageName) {
                    // Another activity of the app opens over it, as the system starts it.
                    println("activity: ${next.component!!.className}")
                    over += Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup()
                    settle(500)
                }
                // One that finished goes, and its result reaches the activity below it.
                over.lastOrNull()?.takeIf { it.get().isFinishing }?.let { top ->
                    over.remove(top)
                    println("activity ended: ${top.get().javaClass.name}")
                    top.pause().stop().destroy()
                    shadowOf((over.lastOrNull() ?: activity).get()).receiveResult(top.intent, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent)
                    settle(500)
                }
                // The app's own activity finished (Exit): it goes, as on a device, and the run ends.
                if (over.isEmpty() && activity.get().isFinishing) {
                    println("activity ended: ${activity.get().javaClass.name}")
                    activity.pause().stop().destroy()
                    break
                }
                screenText().forEach { println("  $it") }
            }
        } finally {
            runCatching { koin.get<tv.own.owntv.core.database.OwnTVDatabase>().close() }
            stopKoin()
            provider.stop()
            sports.stop()
            weather.stop()
            panel?.stop()
        }
    }

    private fun step(line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        when (word.lowercase()) {
            "wait" -> settle(rest.toLong())
            "type" -> {
                val field = roots().flatMap { nodes(it) }.lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
                    ?: error("no focused text field for: $line")
                val old = field.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
                field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(old + rest))
                settle(100)
            }
            "screenshot" -> {
                val view = windows().last()
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screens/$rest.png").apply { parentFile.mkdirs() }
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${file.path}")
            }
            "hold" -> {
                // Held for a second: the first repeat after the key repeat timeout marks the long
                // press, then one every 50 ms, as the input dispatcher repeats a held key.
                val code = keyCode(rest)
                val down = SystemClock.uptimeMillis()
                val realDown = System.nanoTime()
                var repeat = 0
                held = code to down
                while (SystemClock.uptimeMillis() - down < 1000) {
                    key(down, KeyEvent.ACTION_DOWN, code, repeat, if (repeat == 1) KeyEvent.FLAG_LONG_PRESS else 0)
                    settle(if (repeat++ == 0) 400L else 50L)
                    // Real time keeps pace with the app's clock: Compose times a long press with a delay in real time.
                    Thread.sleep(maxOf(0L, SystemClock.uptimeMillis() - down - (System.nanoTime() - realDown) / 1_000_000))
                }
                held = null
                key(down, KeyEvent.ACTION_UP, code, 0, 0)
                settle(150)
            }
            else -> {
                val code = keyCode(word)
                val now = SystemClock.uptimeMillis()
                key(now, KeyEvent.ACTION_DOWN, code, 0, 0)
                key(now, KeyEvent.ACTION_UP, code, 0, 0)
                settle(150)
            }
        }
    }

    private fun keyCode(name: String): Int {
        val code = KeyEvent.keyCodeFromString(if (name.length == 1) "KEYCODE_$name" else name.uppercase())
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown step: $name" }
        return code
    }

    /**
     * A remote's key, through the input stages of the window with focus, as a key comes: after the
     * views, the DPAD keys move focus there.
     */
    private fun key(downTime: Long, action: Int, code: Int, repeat: Int, flags: Int) {
        val event = KeyEvent(downTime, SystemClock.uptimeMillis(), action, code, repeat, 0, REMOTE, 0, flags, InputDevice.SOURCE_DPAD)
        (focused ?: windows().last()).viewRootImpl.enqueueInputEvent(event)
    }

    /**
     * Gives window focus to the newest window that can take it (a dialog's or a focusable popup's),
     * and back to the one below when it closes, as the window manager does; keys go to it.
     */
    private fun focusNewestWindow() {
        val newest = windows().lastOrNull { view ->
            view.viewRootImpl != null && ((view.layoutParams as? WindowManager.LayoutParams)?.let { it.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 } ?: true)
        } ?: return
        if (newest === focused) return
        focused?.viewRootImpl?.let {
            // The window that loses focus gets a held key's cancelled release ("focus left window");
            // the key's repeats and release go on to the new one.
            held?.let { (code, down) -> key(down, KeyEvent.ACTION_UP, code, 0, KeyEvent.FLAG_CANCELED) }
            Shadow.extract<ShadowViewRootImpl>(it).callWindowFocusChanged(false)
        }
        Shadow.extract<ShadowViewRootImpl>(newest.viewRootImpl).callWindowFocusChanged(true)
        focused = newest
    }

    /**
     * Runs the app's clock forward; work on other threads (Room, the network) gets real time too.
     * Each slice ends with a layout pass ([layoutScreens]), as a device's next frame would bring.
     */
    private fun settle(ms: Long) {
        var left = ms
        do {
            val slice = minOf(left, 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            focusNewestWindow()
            layoutScreens()
            Thread.sleep(slice / 5 + 5)
            left -= slice
        } while (left > 0)
    }

    private fun windows(): List<View> =
        ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { it.isShown }

    private fun roots(): List<SemanticsNode> = composeRoots().map { it.semanticsOwner.unmergedRootSemanticsNode }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    /** Each text on screen; one inside the focused element is printed in brackets. */
    private fun screenText(): List<String> = roots().flatMap { texts(it, false) }

    private fun texts(node: SemanticsNode, inFocus: Boolean): List<String> {
        val focused = inFocus || node.config.getOrNull(SemanticsProperties.Focused) == true
        val text = node.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val own = listOfNotNull(text?.takeIf { it.isNotBlank() }?.let { if (focused) "[$it]" else it })
        return own + node.children.flatMap { texts(it, focused) }
    }

    private companion object {
        /** The input device id of the remote that the keys come from. */
        const val REMOTE = 42
    }
}

/**
 * The TV's audio output: a track plays the samples written to it at their rate, on the app's clock. Robolectric's
 * counts every sample played once written, so a movie's clock would run as fast as the player decodes.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var played = 0L
    private var lastMs = -1L

    @Implementation
    override fun play() {
        super.play()
        lastMs = SystemClock.uptimeMillis()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING && lastMs >= 0) played += (now - lastMs) * track.sampleRate / 1000
        lastMs = now
        // Never past what was written; a flush takes it back to zero.
        played = minOf(played, super.getPlaybackHeadPosition().toLong())
        return played.toInt()
    }
}
