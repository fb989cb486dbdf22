/*
 * Holds mutable process-wide build settings; these defaults apply until other code assigns them.
 */
package tv.own.owntv.core

object CoreBuildInfo {
    var versionName: String = ""

    var versionCode: Int = 0

    var edgeKey: String = ""

    /**
     * Gates CorePerf.log; while false, message lambdas are never evaluated.
     */
    var devTools: Boolean = false

    var debug: Boolean = false

    var diagnosticBuild: Boolean = false

    var tvHome: Boolean = true

    var releaseRepo: String = "example-owner/OwnTV"
}
