/*
 * Turns playback failures and string resource ids into text in the user's chosen locale. Each call
 * reads the current locale tag and wraps the base context again. A locale change therefore applies
 * to the next message without rebuilding the renderer.
 */
package tv.own.owntv.player

import android.content.Context
import tv.own.owntv.core.i18n.AppLocale
import tv.own.owntv.core.i18n.LocaleStore

 /**
  * Renders PlaybackFailure and string resources using the locale from [localeStore].
  */
 class PlayerToastRenderer(
     private val baseContext: Context,
     private val localeStore: LocaleStore,
 ) {
     /**
      * Renders PlaybackFailure to string.
      */
     fun render(failure: PlaybackFailure): String {
         val locTag = localeStore.currentTag.value
         val localeContext = tv.own.owntv.core.i18n.AppLocale.wrap(baseContext, locTag)
         return render(failure, localeContext)
     }

     /**
      * Renders simple text string.
      */
     fun text(id: Int, vararg args: Any): String {
         val locTag = localeStore.currentTag.value
         val localeContext = tv.own.owntv.core.i18n.AppLocale.wrap(baseContext, locTag)
         return localeContext.getString(id, *args)
     }

     /**
      * Formats through describe, whose lambda resolves each resource id with its argument list,
      * spread as varargs, in the wrapped context.
      */
     private fun render(failure: PlaybackFailure, context: Context): String =
         describe(failure) { id, args ->
             context.getString(id, *args.toTypedArray())
         }
 }
