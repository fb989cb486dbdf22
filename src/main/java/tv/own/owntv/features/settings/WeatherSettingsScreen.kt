/*
 * Builds the TV settings page for the weather header and the clock colors. It reads four flows
 * from SettingsViewModel and writes each change back through its setters. Two pieces of local
 * state, editLocation and pickingFor, open either a location text dialog or a color popup. Before
 * opening, the row that opens one stores its FocusRequester in returnFocus, and an effect moves
 * focus back there once both are closed. Clock colors travel as strings: blank for the part's
 * default, the literal "accent", or "#RRGGBB" from hex(). clockColorLabel turns these back into
 * display names.
 */
package tv.own.owntv.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.settings.ClockColors
import tv.own.owntv.core.settings.ClockPart
import tv.own.owntv.core.theme.AccentColor
import tv.own.owntv.features.shell.components.StageClock
import tv.own.owntv.features.shell.components.clockColor
import tv.own.owntv.features.shell.components.localClockWeather
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.TextInputDialog
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.labelRes
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.primary
import tv.own.owntv.ui.theme.stageAccent
import tv.own.owntv.ui.theme.stageText

/** “Дата, время и погода”: городок/координаты и включение хедера погоды. */
@Composable
fun WeatherSettingsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val vm = koinViewModel<SettingsViewModel>()
    val enabled by vm.weatherEnabled.collectAsStateWithLifecycle()
    val location by vm.weatherLocation.collectAsStateWithLifecycle()
    val fahrenheit by vm.weatherFahrenheit.collectAsStateWithLifecycle()
    val clockColors by vm.clockColors.collectAsStateWithLifecycle()
    var editLocation by remember { mutableStateOf(false) }
    var pickingFor by remember { mutableStateOf<ClockPart?>(null) }
    val railFocus = remember { FocusRequester() }
    val locationFocus = remember { FocusRequester() }
    // One FocusRequester per ClockPart, created once and remembered, so each color row keeps the
    // same requester across recompositions and can be refocused after its popup closes.
    val colorFocus = remember { ClockPart.entries.associateWith { FocusRequester() } }
    // Set only by a row's click handler just before it opens a dialog, and cleared by the effect
    // below once focus has been handed back.
    var returnFocus by remember { mutableStateOf<FocusRequester?>(null) }

    // runCatching absorbs the exception requestFocus throws if the rail requester is not yet
    // attached to a node.
    LaunchedEffect(Unit) { runCatching { railFocus.requestFocus() } }
    // Restarts whenever either dialog flag changes, but acts only when both are closed. The 80 ms
    // delay lets the dialog leave composition before focus moves. Clearing returnFocus afterwards
    // stops a later unrelated change from refocusing the old row.
    LaunchedEffect(editLocation, pickingFor) {
        if (!editLocation && pickingFor == null) {
            returnFocus?.let { target ->
                delay(80)
                runCatching { target.requestFocus() }
            }
            returnFocus = null
        }
    }

    val back = stringResource(R.string.common_back)
    // The subtitle count of 6 equals the three weather rows plus one color row for each of the
    // three ClockPart entries.
    StageFullPage(
        breadcrumb = listOf(stringResource(R.string.settings_group_appearance)),
        title = stringResource(R.string.settings_title_date_time_weather),
        subtitle = pluralStringResource(R.plurals.settings_setting_count, 6, 6),
        onBack = onBack,
        modifier = modifier,
        rowsFocus = railFocus,
    ) {
        val showWeather = stringResource(R.string.settings_show_weather)
        StageSettingRow(
            OwnTVIcon.SUN,
            showWeather,
            stringResource(R.string.settings_line_show_weather),
            SettingValue.Switch(enabled),
            { vm.setWeatherEnabled(!enabled) },
            help = settingHelp(null, showWeather, stringResource(R.string.settings_show_weather_description), SettingValue.Switch(enabled)),
        )
        // An empty or blank stored location is shown as the "auto" label, both on the row and in
        // its help panel.
        val customLocation = stringResource(R.string.settings_custom_location)
        StageSettingRow(
            OwnTVIcon.LANGUAGE,
            customLocation,
            stringResource(R.string.settings_line_custom_location),
            SettingValue.Opens(location.ifBlank { stringResource(R.string.settings_auto) }),
            {
                // returnFocus must be set before editLocation flips, so that the focus effect has
                // a target when the dialog later closes.
                returnFocus = locationFocus
                editLocation = true
            },
            modifier = Modifier.focusRequester(locationFocus),
            help = settingHelp(null, customLocation, stringResource(R.string.settings_custom_location_description), SettingValue.Opens(location.ifBlank { stringResource(R.string.settings_auto) })),
        )
        val temperatureUnit = stringResource(R.string.settings_temperature_unit)
        // The segment index follows the stored flag: 0 is Celsius, 1 is Fahrenheit.
        val temperatureValue = SettingValue.Segmented(
            listOf(stringResource(R.string.settings_degree_celsius), stringResource(R.string.settings_degree_fahrenheit)),
            if (fahrenheit) 1 else 0,
        )
        // OK toggles the unit. Left and right set it directly: a positive delta picks Fahrenheit,
        // and zero or negative picks Celsius, so pressing left on Celsius leaves it unchanged.
        StageSettingRow(
            OwnTVIcon.SUN,
            temperatureUnit,
            stringResource(R.string.settings_line_temperature_unit),
            temperatureValue,
            { vm.setWeatherFahrenheit(!fahrenheit) },
            help = settingHelp(null, temperatureUnit, stringResource(R.string.settings_temperature_description), temperatureValue, temperatureValue.options),
            onAdjust = { delta -> vm.setWeatherFahrenheit(delta > 0) },
        )
        // The heading count comes from ClockPart.entries, so it tracks the number of color rows
        // built below.
        StageSettingsHeading(stringResource(R.string.settings_clock_colors), count = ClockPart.entries.size)
        val panelText = stringResource(R.string.settings_clock_color_help)
        val previewWord = stringResource(R.string.settings_glass_live_preview)
        val separator = dotSeparator()
        val hints = listOf(
            stringResource(R.string.common_ok) to stringResource(R.string.settings_key_pick_color),
            back to stringResource(R.string.settings_group_appearance),
        )
        // For each part, the stored raw string feeds two things. The swatch color comes from
        // clockColor with the part's default color passed as fallback, and the text label comes
        // from clockColorLabel.
        ClockPart.entries.forEach { part ->
            val title = stringResource(part.titleRes())
            val color = clockColors.of(part)
            val resolved = clockColor(color, part.defaultColor())
            val label = clockColorLabel(part, color)
            StageSettingRow(
                part.icon(),
                title,
                stringResource(part.lineRes()),
                SettingValue.Custom {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.mpx),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            Modifier
                                .size(30.mpx)
                                .background(resolved, RoundedCornerShape(9.mpx)),
                        )
                        // A single line with an ellipsis keeps a long uppercase hex or a long
                        // translated name from growing the row's value area.
                        Text(label, style = stageText(18, 700), color = stageAccent.accent, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                        OwnTVIcon(OwnTVIcon.CHEVRON, tint = StageColors.Muted, modifier = Modifier.size(20.mpx))
                    }
                },
                onClick = {
                    returnFocus = colorFocus.getValue(part)
                    pickingFor = part
                },
                modifier = Modifier.focusRequester(colorFocus.getValue(part)),
                help = SettingHelp(
                    title + separator + previewWord,
                    panelText,
                    hints = hints,
                    preview = { ClockPreview(clockColors) },
                ),
            )
        }
    }

    // Confirm saves the text and closes, while dismiss only closes. Either way editLocation
    // becomes false, which triggers the focus-return effect.
    if (editLocation) {
        TextInputDialog(
            title = stringResource(R.string.settings_custom_location),
            initial = location,
            onConfirm = { vm.setWeatherLocation(it); editLocation = false },
            onDismiss = { editLocation = false },
            label = stringResource(R.string.settings_city_latlon),
            hint = stringResource(R.string.settings_location_hint),
        )
    }
    // Copied to a local val because a delegated state property cannot be smart-cast to non-null.
    val activePicker = pickingFor
    if (activePicker != null) {
        val textC = StageColors.Text
        val mutedC = StageColors.Muted
        // Value stored when the picker opened; restored on cancel
        val defaultValue = remember(activePicker) { clockColors.of(activePicker) }
        // White and grey are stored as hex strings of the stage colors. The accent choice stores
        // the literal "accent" instead, which clockColorLabel later maps back to the accent label.
        val neutral = listOf(
            ColorChoice(textC, stringResource(R.string.settings_clock_color_white), { vm.setClockColor(activePicker, textC.hex()) }),
            ColorChoice(mutedC, stringResource(R.string.settings_clock_color_grey), { vm.setClockColor(activePicker, mutedC.hex()) }),
            ColorChoice(stageAccent.accent, stringResource(R.string.settings_clock_color_accent), { vm.setClockColor(activePicker, "accent") }),
        )
        // Each AccentColor contributes its primary(accent, true) color, stored as hex.
        // clockColorLabel matches the same hex values case-insensitively to show the accent's
        // name.
        val accents = AccentColor.entries.map { accent ->
            val c = primary(accent, true)
            ColorChoice(c, stringResource(accent.labelRes), { vm.setClockColor(activePicker, c.hex()) })
        }
        // The popup gets the color captured at opening and the current color, both resolved with
        // the part's default. It also gets callbacks that set a color, restore the captured value
        // on cancel, ignore a null hex, and clear pickingFor, which closes it and lets focus
        // return.
        StageColorPopup(
            stringResource(R.string.settings_title_date_time_weather),
            stringResource(activePicker.titleRes()),
            neutral + accents,
            clockColor(defaultValue, activePicker.defaultColor()),
            clockColor(clockColors.of(activePicker), activePicker.defaultColor()),
            { vm.setClockColor(activePicker, it) },
            { vm.setClockColor(activePicker, defaultValue) },
            { hex -> hex?.let { vm.setClockColor(activePicker, it) } },
            { pickingFor = null },
        ) { ClockPreview(clockColors) }
    }
}

@Composable
private fun ClockPreview(colors: ClockColors) {
    // The weather data and unit flag come from the composition local, while the colors come from
    // the caller. Because both call sites pass the live clockColors, every color change shows in
    // the preview at once.
    val (weather, fahrenheit) = localClockWeather.current
    // The end alignment places the clock at the right edge of the faint rounded panel.
    Box(
        modifier = Modifier
            .padding(top = 20.mpx)
            .fillMaxWidth()
            .background(StageColors.Ink.copy(alpha = 0.04f), RoundedCornerShape(18.mpx))
            .padding(20.mpx),
        contentAlignment = Alignment.CenterEnd,
    ) {
        StageClock(weather, fahrenheit, colors)
    }
}

/**
 * An exhaustive when over the enum makes the compiler reject any new ClockPart entry until it has
 * a title here.
 */
private fun ClockPart.titleRes(): Int = when (this) {
    ClockPart.TIME -> R.string.settings_clock_time_color
    ClockPart.DATE -> R.string.settings_clock_date_color
    ClockPart.WEATHER -> R.string.settings_clock_weather_color
}

/**
 * Same mapping pattern as titleRes, giving the short line shown under each color row's title.
 */
private fun ClockPart.lineRes(): Int = when (this) {
    ClockPart.TIME -> R.string.settings_line_clock_time
    ClockPart.DATE -> R.string.settings_line_clock_date
    ClockPart.WEATHER -> R.string.settings_line_clock_weather
}

/**
 * Icons for the color rows, one for each part.
 */
private fun ClockPart.icon(): OwnTVIcon = when (this) {
    ClockPart.TIME -> OwnTVIcon.CLOCK
    ClockPart.DATE -> OwnTVIcon.CALENDAR
    ClockPart.WEATHER -> OwnTVIcon.SUN
}

/**
 * TIME falls back to the stage text color, while DATE and WEATHER fall back to the muted color.
 */
@Composable
private fun ClockPart.defaultColor(): Color = if (this == ClockPart.TIME) StageColors.Text else StageColors.Muted

/** `#RRGGBB` — формат стора [ClockColors]; пикер пишет и читает именно его. */
private fun Color.hex(): String = "#%06X".format(toArgb() and 0xFFFFFF)

/**
 * Resolves a stored clock color string to a display label, checking the cases in order: accent
 * literal, white, grey, a named AccentColor, and finally the raw value.
 */
@Composable
private fun clockColorLabel(part: ClockPart, raw: String): String {
    // Example: TIME with raw "" becomes StageColors.Text.hex(), e.g. "#FFFFFF" for opaque white,
    // since hex() drops alpha by masking with 0xFFFFFF.
    val value = raw.ifBlank { part.defaultColor().hex() }
    // Hex comparisons ignore case, so a stored "#ffffff" still matches white. An unmatched value
    // such as "#12ab34" is shown as "#12AB34".
    return when {
        value == "accent" -> stringResource(R.string.settings_clock_color_accent)
        value.equals(StageColors.Text.hex(), ignoreCase = true) -> stringResource(R.string.settings_clock_color_white)
        value.equals(StageColors.Muted.hex(), ignoreCase = true) -> stringResource(R.string.settings_clock_color_grey)
        else -> AccentColor.entries.firstOrNull { primary(it, true).hex().equals(value, ignoreCase = true) }
            ?.let { stringResource(it.labelRes) }
            ?: value.uppercase()
    }
}
