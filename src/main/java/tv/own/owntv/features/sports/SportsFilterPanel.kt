/*
 * Shows a modal filter panel for the sports match list, drawn entirely from the given
 * MatchPageState. Each chip or switch builds a new WatchFilter with copy and hands it to onFilter,
 * so the panel keeps no filter of its own and redraws from whatever state comes back. Languages,
 * countries and playlists are multi-select sets where an empty set means no restriction, minimum
 * quality is a single choice, and the remember switch goes through onRemember instead. Focus
 * starts on the first language chip.
 */
package tv.own.owntv.features.sports

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.em
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.own.owntv.R
import tv.own.owntv.core.sports.MinQuality
import tv.own.owntv.core.sports.WatchFilter
import tv.own.owntv.core.sports.WatchList
import tv.own.owntv.ui.components.OwnTVIcon
import tv.own.owntv.ui.components.OwnTVPopup
import tv.own.owntv.ui.components.trapAllFocusExit
import tv.own.owntv.ui.stage.StageKeyHints
import tv.own.owntv.ui.stage.StageRow
import tv.own.owntv.ui.stage.StageSwitch
import tv.own.owntv.ui.stage.stageGlass
import tv.own.owntv.ui.theme.StageColors
import tv.own.owntv.ui.theme.mpx
import tv.own.owntv.ui.theme.stageText
import java.util.Locale

/**
 * The filter panel for the match list: languages, countries, minimum quality, playlists,
 * and the match / remember switches. A click toggles a chip, a long-press keeps only that one.
 */
@Composable
fun SportsFilterPanel(
  state: MatchPageState,
  onFilter: (WatchFilter) -> Unit,
  onRemember: (Boolean) -> Unit,
  onDismiss: () -> Unit,
) {
  val f = state.filter
  val list: WatchList = state.list
  // This requester is attached only to the language chip at index 0, so with no language counts
  // nothing carries it; requestFocus would then fail, and runCatching swallows that. The effect is
  // keyed on Unit, so it runs once, 60 ms after the panel enters composition.
  val first = remember { FocusRequester() }
  LaunchedEffect(Unit) {
    delay(60)
    runCatching { first.requestFocus() }
  }

  // The first configured locale is used only to upper-case the section labels.
  val locale = LocalConfiguration.current.locales[0]
  // Joins a chip's name and its count, so "English" with 12 matches renders as the name, this
  // separator, then 12.
  val sep = stringResource(R.string.content_epg_bits_separator)

  OwnTVPopup(
    onDismissRequest = onDismiss,
    traverseFocusSettled = true,
  ) {
    // The scrim covers the whole screen and centres the panel inside it.
    Box(
      modifier = Modifier.fillMaxSize().background(StageColors.Scrim),
      contentAlignment = Alignment.Center,
    ) {
      // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
      // with it. The width is fixed at 1020 mpx.
      Column(
        modifier =
          Modifier.width(1020.mpx)
            .stageGlass(33.mpx, true)
            .trapAllFocusExit()
            .focusGroup()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 42.mpx, vertical = 36.mpx),
      ) {
        // The title is weighted to take the leftover width, so the count text on its right keeps
        // its natural size and the title ellipsizes first.
        Row(verticalAlignment = Alignment.CenterVertically) {
          Text(
            stringResource(R.string.sports_filter_title),
            style = stageText(33, 800),
            color = StageColors.Text,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          Text(
            stringResource(R.string.sports_showing_of, list.shown.size, list.total),
            style = stageText(21, 400),
            color = StageColors.Muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }

        Label(stringResource(R.string.settings_language), locale)
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(12.mpx),
          verticalArrangement = Arrangement.spacedBy(12.mpx),
        ) {
          // Every known language code is passed to toggled, which needs it to expand the empty
          // "all" set before removing one code.
          val allCodes = list.languageCounts.keys
          list.languageCounts.entries.forEachIndexed { index, (code, n) ->
            val on = f.languages.isEmpty() || code in f.languages
            // The empty code groups matches with no known language and gets the "unknown" label
            // instead of a looked-up name.
            val fullName = if (code == "") stringResource(R.string.sports_unknown) else languageName(code)
            val chipLabel = fullName + sep + n
            // The lambda captures f, so f is part of the remember key. Without it, a click would
            // copy a stale filter and undo earlier changes.
            val onClick =
              remember(onFilter, f, allCodes, code) {
                {
                  onFilter(f.copy(languages = toggled(f.languages, allCodes, code)))
                }
              }
            val onOnly =
              remember(onFilter, f, code) {
                {
                  // A long press replaces the whole set with just this code, regardless of what
                  // was selected before.
                  onFilter(f.copy(languages = setOf(code)))
                }
              }
            FilterChip(
              chipLabel,
              on,
              onClick,
              onOnly,
              modifier = if (index == 0) Modifier.focusRequester(first) else Modifier,
            )
          }
        }

        Label(stringResource(R.string.sports_filter_country), locale)
        FlowRow(
          horizontalArrangement = Arrangement.spacedBy(12.mpx),
          verticalArrangement = Arrangement.spacedBy(12.mpx),
        ) {
          // Country filtering uses a separate "any" chip. Unlike languages, an empty country set
          // shows every country chip as off and only this chip as on.
          val anyLabel = stringResource(R.string.sports_any)
          SportsChip(
            anyLabel,
            f.countries.isEmpty(),
            onClick =
              remember(onFilter, f) {
                { onFilter(f.copy(countries = emptySet())) }
              },
          )
          for ((tag, n) in list.countryCounts) {
            val countryLabel = tag + sep + n
            FilterChip(
              countryLabel,
              f.countries.contains(tag),
              onClick =
                remember(onFilter, f, tag) {
                  {
                    onFilter(
                      f.copy(
                        countries =
                          if (tag in f.countries) {
                            // Removing the last selected country leaves an empty set, which is the
                            // same as choosing "any".
                            f.countries - tag
                          } else {
                            f.countries + tag
                          },
                      ),
                    )
                  }
                },
              onOnly =
                remember(onFilter, f, tag) {
                  { onFilter(f.copy(countries = setOf(tag))) }
                },
            )
          }
        }

        // The quality choices sit in a plain Row, so they never wrap to a second line.
        Label(stringResource(R.string.settings_vp_cat_picture), locale)
        Row(
          horizontalArrangement = Arrangement.spacedBy(12.mpx),
          verticalAlignment = Alignment.Top,
        ) {
          // The options follow MinQuality's declaration order. Exactly one is selected, the one
          // equal to the filter's minQuality.
          for (q in MinQuality.entries) {
            SportsChip(
              qualityLabel(q),
              f.minQuality == q,
              onClick =
                remember(onFilter, f, q) {
                  { onFilter(f.copy(minQuality = q)) }
                },
            )
          }
        }

        // The playlist section is hidden when there are zero or one playlists.
        if (state.playlists.size > 1) {
          Label(stringResource(R.string.settings_sort_playlist), locale)
          FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.mpx),
            verticalArrangement = Arrangement.spacedBy(12.mpx),
          ) {
            SportsChip(
              stringResource(R.string.sports_all_playlists),
              f.sourceIds.isEmpty(),
              onClick =
                remember(onFilter, f) {
                  { onFilter(f.copy(sourceIds = emptySet())) }
                },
            )
            // Each playlist entry is destructured into its source id and display name. Toggling
            // works like countries, and an empty set means all playlists.
            state.playlists.forEach { (id, pname) ->
              SportsChip(
                pname,
                f.sourceIds.contains(id),
                onClick =
                  remember(onFilter, f, id) {
                    {
                      onFilter(
                        f.copy(
                          sourceIds =
                            if (id in f.sourceIds) {
                              f.sourceIds - id
                            } else {
                              f.sourceIds + id
                            },
                        ),
                      )
                    }
                  },
              )
            }
          }
        }

        Label(stringResource(R.string.sports_filter_match), locale)
        // The two match switches flip one Boolean in the filter and send the copy through
        // onFilter.
        SwitchRow(
          stringResource(R.string.sports_only_confirmed),
          stringResource(R.string.sports_only_confirmed_description),
          f.onlyConfirmed,
          remember(onFilter, f) {
            { onFilter(f.copy(onlyConfirmed = !f.onlyConfirmed)) }
          },
        )
        SwitchRow(
          stringResource(R.string.sports_strict_filter),
          stringResource(R.string.sports_strict_filter_description),
          f.strict,
          remember(onFilter, f) {
            { onFilter(f.copy(strict = !f.strict)) }
          },
        )
        SwitchRow(
          stringResource(R.string.sports_remember_filters),
          stringResource(R.string.sports_remember_filters_description),
          state.config.rememberFilters,
          remember(onRemember, state) {
            { onRemember(!state.config.rememberFilters) }
          },
        )

        // The hints list OK to toggle, Back to close and holding OK for "only this", matching the
        // chip click and long-press wiring above.
        StageKeyHints(
          listOf(
            stringResource(R.string.common_ok) to stringResource(R.string.sports_filter_toggle),
            stringResource(R.string.common_back) to stringResource(R.string.common_done),
            stringResource(R.string.content_key_hold_ok) to stringResource(R.string.sports_filter_only_this),
          ),
          Modifier.padding(top = 24.mpx).align(Alignment.End),
          18,
        )
      }
    }
  }
}

/**
 * Toggles [code] in [current], where an empty set means "all of [all]". A result that
 * covers every code collapses back to the empty set.
 */
private fun toggled(
  current: Set<String>,
  all: Set<String>,
  code: String,
): Set<String> {
  // Example: with all = {en, de, fr} and current empty, toggling de expands to all and yields {en,
  // fr}. Toggling de again gives {en, fr, de}, which covers all, so the result collapses back to
  // the empty set.
  val expanded = if (current.isEmpty()) all else current
  val next = if (code in expanded) expanded - code else expanded + code
  // With all empty, containsAll is true for any set, so every result collapses to the empty set.
  return if (next.containsAll(all)) emptySet() else next
}

/** A section label. */
@Composable
private fun Label(
  text: String,
  locale: java.util.Locale,
) {
  // Labels are upper-cased with the passed locale rather than the default one. They stay on one
  // line and ellipsize when too long.
  Text(
    text.uppercase(locale),
    style = stageText(16.5f, 700, letterSpacing = 0.12.em),
    color = StageColors.Dim,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    modifier = Modifier.padding(top = 24.mpx, bottom = 12.mpx),
  )
}

/**
 * A selectable chip that shows a check while on. [onOnly] is wired to the long-press
 * for "only this".
 */
@Composable
private fun FilterChip(
  text: String,
  on: Boolean,
  onClick: () -> Unit,
  onOnly: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The check icon appears only while the chip is on. The long press is routed to onOnly.
  SportsChip(
    text,
    selected = on,
    modifier = modifier,
    trailingIcon = if (on) OwnTVIcon.CHECK else null,
    onClick = onClick,
    onLongClick = onOnly,
  )
}

/**
 * A settings row with a trailing switch. The row is the focus surface; OK flips it, and
 * the switch itself is only drawn.
 */
@Composable
private fun SwitchRow(
  title: String,
  description: String,
  on: Boolean,
  onClick: () -> Unit,
) = StageRow(onClick, 84.mpx, Modifier.fillMaxWidth(), 18.mpx) { _ ->
  Column(modifier = Modifier.weight(1f)) {
    // Title and description each stay on one line with an ellipsis, and the weighted column leaves
    // the remaining width for the switch.
    Text(
      title,
      style = stageText(21, 600),
      color = StageColors.Text,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Text(
      description,
      style = stageText(18, 400),
      color = StageColors.Muted,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
  }
  // The switch only reflects on. Flipping it happens through the row's onClick.
  StageSwitch(on)
}
