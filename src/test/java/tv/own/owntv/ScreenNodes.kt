package tv.own.owntv

import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.WeakHashMap

/** The unmerged semantics root of the Compose view that [activity] shows. */
fun root(activity: ComponentActivity): SemanticsNode {
    fun find(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
}

/** [n] and every node below it. */
fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

/** Every text on screen, in tree order. */
fun texts(activity: ComponentActivity) = all(root(activity)).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** The innermost clickable node among [nodes] that holds [label]. */
private fun clickableHolding(nodes: List<SemanticsNode>, label: String): SemanticsNode = nodes.last { n ->
    n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
}

/** Clicks the innermost clickable node holding [label], then runs the main looper 100 ms on. */
fun click(activity: ComponentActivity, label: String) {
    clickableHolding(all(root(activity)), label).config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Sets the text of the [field]th text field on [activity]'s screen to [value], and waits until it holds it (masked, for a password). */
fun type(activity: ComponentActivity, field: Int, value: String) {
    val node = all(root(activity)).filter { SemanticsProperties.EditableText in it.config }[field]
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    until {
        all(root(activity)).any { n ->
            val text = n.config.getOrNull(SemanticsProperties.EditableText)?.text
            text == value || (SemanticsProperties.Password in n.config && text?.length == value.length)
        }
    }
}

/** The Compose views of every window shown, a popup's or a dialog's own window too. */
fun composeRoots(): List<ViewRootForTest> {
    fun roots(v: View): List<ViewRootForTest> = (v as? ViewRootForTest)?.let(::listOf) ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
    return ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").filter { it.isShown }.flatMap(::roots)
}

/** The nodes of every window shown. */
fun windowNodes(): List<SemanticsNode> = composeRoots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

/** Clicks the innermost clickable node holding [label] in any window shown (a popup's too). */
fun clickInWindows(label: String) {
    clickableHolding(windowNodes(), label).config[SemanticsActions.OnClick].action!!.invoke()
}

/**
 * Lays out every Compose view that has changed since its last pass. No window surface draws under
 * Robolectric, and Compose lays changed content out only when drawn or asked to; a device's next
 * frame would bring this pass. The SurfaceViews shown then get their surfaces ([attachSurfaces]).
 */
fun layoutScreens() {
    composeRoots().forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
    attachSurfaces()
}

/** Each SurfaceView given a surface, with the holder that its callbacks were handed. */
private val surfaceHolders = WeakHashMap<SurfaceView, SurfaceHolder>()

/**
 * Gives each SurfaceView shown a Surface (over a SurfaceTexture) through its holder's callbacks, and
 * takes it back once the view has left its window, as a device's window does; Robolectric's holder
 * has none.
 */
private fun attachSurfaces() {
    fun views(v: View): List<View> = listOf(v) + (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty()
    val shown = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews").flatMap(::views).filterIsInstance<SurfaceView>().filter { it.isShown }
    // A view of an earlier test's app is only forgotten.
    surfaceHolders.keys.filter { it.context.applicationContext !== RuntimeEnvironment.getApplication() }.forEach { surfaceHolders.remove(it) }
    surfaceHolders.keys.filter { it !in shown }.forEach { view ->
        val holder = surfaceHolders.remove(view)!!
        shadowOf(view).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        holder.surface.release()
    }
    shown.filter { it !in surfaceHolders }.forEach { view ->
        val fake = shadowOf(view).fakeSurfaceHolder
        val surface = Surface(SurfaceTexture(0))
        val holder = object : SurfaceHolder by fake {
            override fun getSurface() = surface
        }
        surfaceHolders[view] = holder
        fake.callbacks.toList().forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height) }
    }
}
