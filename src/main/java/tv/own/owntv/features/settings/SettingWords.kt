package tv.own.owntv.features.settings

/**
 * What an item shows in place of its row's static title. [line] is the explanation line to show
 * with it, or null for none.
 */
class SettingWords(val title: String, val line: String?)
