/*
 * Checks that provider titles are split into a clean title, a lowercase key without spaces, a
 * year, a language, a quality rank and a joined capability label.
 */
package tv.own.owntv.core.catalog

import org.junit.Assert.assertEquals
import org.junit.Test

class ProviderCatalogMetadataParserTest {
    @Test
    fun readsLanguageQualityCapabilitiesAndYearOutOfProviderTitles() {
        val meta = ProviderCatalogMetadataParser.parse("EN - The Long Night (2019) 4K HDR Atmos", null)
        assertEquals(
            ProviderCatalogMetadataParser.Metadata("The Long Night", "thelongnight", 2019, "EN", 4, "HDR • Atmos"),
            meta,
        )
        assertEquals("FR", ProviderCatalogMetadataParser.parse("[FR] Le Film FHD", null).language)
        // FHD ranks 3, against 4 for the 4K title above.
        assertEquals(3, ProviderCatalogMetadataParser.parse("[FR] Le Film FHD", null).qualityRank)
        // A year that is the whole title stays the title.
        assertEquals("1917", ProviderCatalogMetadataParser.parse("1917", null).canonicalTitle)
    }
}
