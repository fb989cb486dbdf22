package tv.own.owntv.features.customize

/** What the customize PIN row's menu offers: set a first PIN, or change or remove the one set. */
internal enum class PinEdit { SET, CHANGE, REMOVE }
