/*
 * Checks that LocaleStore normalises and keeps a chosen tag and makes it the JVM default, and that
 * AppLocale.wrap applies the tag to a context.
 */
package tv.own.owntv.core.i18n

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocaleStoreTest {
    @Test
    fun chosenLocaleIsKeptAndApplied() {
        val context = RuntimeEnvironment.getApplication()
        val store = LocaleStore.from(context)
        // The lower-case region comes back as pt-BR, and the wrapped context reports pt as its
        // first locale's language.
        store.setTag("pt-br")
        assertEquals("pt-BR", store.currentTag.value)
        assertEquals("pt-BR", Locale.getDefault().toLanguageTag())
        assertEquals("pt", AppLocale.wrap(context, store.currentTag.value).resources.configuration.locales[0].language)
        // An unknown tag falls back to the system default, which leaves a context unchanged.
        store.setTag("xx-YY")
        assertEquals(SupportedLocales.SYSTEM_DEFAULT_TAG, store.currentTag.value)
        assertSame(context, AppLocale.wrap(context, store.currentTag.value))
    }
}
