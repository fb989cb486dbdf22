package tv.own.owntv.features.epg

import tv.own.owntv.core.customize.SectionCustomizations

/** True when the stored EPG shift for [key] already equals [minutes]. */
internal fun SectionCustomizations.epgShiftMatches(key: String, minutes: Int?): Boolean =
    epgShifts[key]?.toIntOrNull() == minutes
