package tv.own.owntv.core.sports

/**
 * The sport category of a guide listing.
 */
enum class GuideSport {
    /**
     * Declaration order fixes ordinals, so reordering changes any ordinal-based sorting or
     * comparison.
     */
    FOOTBALL, HANDBALL, BASKETBALL, TENNIS, ICE_HOCKEY, MOTORSPORT, DARTS, SNOOKER,
    CYCLING, CRICKET, COMBAT, AMERICAN_FOOTBALL, BASEBALL, GOLF, RUGBY, VOLLEYBALL,
    ATHLETICS, WINTER, OTHER
}
