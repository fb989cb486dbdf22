package tv.own.owntv

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import tv.own.owntv.core.customize.CustomizationStore
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.settings.SettingsRepository

/**
 * Waits, running the main looper, until the settings and customisation stores have applied every
 * edit queued before. Both DataStores live as long as the test JVM and apply edits one at a time,
 * each edit's block in its caller's context: an edit that a view model queued on the main looper,
 * left pending when a test ends (the looper is then reset), would stall every later test's edits.
 * Tests that drive view models call it in @After, before Koin stops.
 */
fun drainStores() {
    val settings = GlobalContext.get().get<SettingsRepository>()
    @Suppress("UNCHECKED_CAST")
    val store = SettingsRepository::class.java.getDeclaredField("store").apply { isAccessible = true }.get(settings) as DataStore<Preferences>
    val customizations = CustomizationStore(RuntimeEnvironment.getApplication())
    val done = CoroutineScope(Dispatchers.IO).async {
        store.edit { }
        customizations.edit(0L, MediaType.LIVE) { it }
    }
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done.isCompleted) return
        Thread.sleep(10)
    }
    throw AssertionError("an edit of the settings or customisations never finished")
}

/**
 * Runs the main looper until [done] holds, for at most [rounds] rounds: each round advances the
 * looper's clock by [stepMs] (or only runs what is due when it is 0), lays the screens out, checks,
 * then sleeps 10 ms so background work can go on.
 */
fun until(rounds: Int = 500, stepMs: Long = 20, done: () -> Boolean) {
    repeat(rounds) {
        if (stepMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)) else shadowOf(Looper.getMainLooper()).idle()
        layoutScreens()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

/**
 * Robolectric's reset after a test drops what the main looper and the Choreographer hold, but Compose's
 * AndroidUiDispatcher.Main lives as long as the JVM: a dispatch that background work made after the test's
 * last frame leaves it marked as posted, so it never posts again and no later test's screen is drawn. Tests
 * that start screens one after another call it before each: the marks of a post the reset dropped are cleared.
 */
fun clearDroppedComposeDispatch() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    synchronized(field("lock").get(dispatcher)) {
        field("scheduledTrampolineDispatch").setBoolean(dispatcher, false)
        field("scheduledFrameDispatch").setBoolean(dispatcher, false)
    }
}
