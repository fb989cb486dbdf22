/*
 * Carries a failed provider call's HTTP status, which SportsGate.call passes to failed to possibly
 * open the pause window.
 */
package tv.own.owntv.core.sports

import java.io.IOException

class SportsHttpException(val code: Int) : IOException("HTTP $code")
