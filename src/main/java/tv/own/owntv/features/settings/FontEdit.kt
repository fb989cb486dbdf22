package tv.own.owntv.features.settings

/** The editor a font settings row opens: the font family, the UI font size, the popup font size. */
internal enum class FontEdit { FONT, SIZE, POPUP }
