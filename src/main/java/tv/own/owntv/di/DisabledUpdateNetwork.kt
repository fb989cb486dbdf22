/*
 * Fails every request through this interceptor with an IOException, before any network call.
 */
package tv.own.owntv.di

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class DisabledUpdateNetwork : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        throw IOException("App updates are disabled in this build")
    }
}
