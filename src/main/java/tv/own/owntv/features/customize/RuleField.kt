package tv.own.owntv.features.customize

internal enum class RuleField { TYPE, PLACEMENT, VALUE }
