package tv.own.owntv.features.customize

private enum class PinEdit { SET, CHANGE, REMOVE }
