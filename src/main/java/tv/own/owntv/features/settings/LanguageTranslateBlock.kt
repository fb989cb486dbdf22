/*
 * Reuses the shared translate block as the language settings content.
 */
package tv.own.owntv.features.settings

import androidx.compose.runtime.Composable

@Composable
internal fun LanguageTranslateBlock() {
    TranslateBlock()
}
