package tv.own.owntv.core.parser

/**
 * Convierte un timestamp XMLTV (p. ej. `20260720153000 -0300`, `20260720183000`)
 * a epoch millis en UTC. Sin dependencias (sin `java.time`).
 *
 * Si no hay offset, se asume UTC. Devuelve epoch millis UTC, o 0L si no parsea.
 */
fun parseXmltvTime(raw: String?): Long {
    raw ?: return 0L
    // Removing spaces puts the offset sign at index 14.
    val s = raw.trim().replace(" ", "")
    if (s.length < 14) return 0L
    val year = s.digitsAt(0, 4) ?: return 0L
    val month = s.digitsAt(4, 2) ?: return 0L
    val day = s.digitsAt(6, 2) ?: return 0L
    val hour = s.digitsAt(8, 2) ?: return 0L
    val minute = s.digitsAt(10, 2) ?: return 0L
    val second = s.digitsAt(12, 2) ?: return 0L

    var offsetSeconds = 0L
    // Text after the 14 digits without a sign is ignored, and UTC is kept.
    if (s.length >= 15 && (s[14] == '+' || s[14] == '-')) {
        val oh = s.digitsAt(15, 2) ?: return 0L
        val om = s.digitsAt(17, 2) ?: return 0L
        val total = oh * 3600L + om * 60L
        offsetSeconds = if (s[14] == '-') -total else total
    }

    // Normaliza meses fuera de 1..12 al año correspondiente.
    val monthIndex = month - 1
    // Month 13 rolls to January of the next year; month 0 to the previous December.
    val civilYear = Math.floorDiv(monthIndex, 12) + year
    val civilMonth = Math.floorMod(monthIndex, 12) + 1
    val days = daysFromCivil(civilYear, civilMonth) + (day - 1)
    val secondsOfDay = hour * 3600L + minute * 60L + second
    // Subtracting the offset yields UTC: 15:30 -0300 becomes 18:30.
    val epochSeconds = days * 86400L + secondsOfDay - offsetSeconds
    return epochSeconds * 1000L
}

private fun String.digitsAt(start: Int, len: Int): Int? {
    if (start + len > length) return null
    var v = 0
    for (i in start until start + len) {
        val c = this[i]
        if (c !in '0'..'9') return null
        v = v * 10 + (c - '0')
    }
    return v
}

// Días desde 1970-01-01 (epoch) usando el algoritmo days_from_civil,
// sin java.time.
private fun daysFromCivil(y: Int, m: Int): Long {
    // January and February count as the previous year's last months, so leap day falls last.
    val yy = y - if (m <= 2) 1 else 0
    val era = Math.floorDiv(yy, 400)
    val yoe = yy - era * 400
    val mp = if (m > 2) m - 3 else m + 9
    val doy = (153 * mp + 2) / 5
    val doe = yoe * 365L + yoe / 4 - yoe / 100 + doy
    return era * 146097L + doe - 719468L
}
