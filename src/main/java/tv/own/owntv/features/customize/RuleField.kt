package tv.own.owntv.features.customize

/** Which part of a rule row is being edited. */
internal enum class RuleField { TYPE, PLACEMENT, VALUE }
