package tv.own.owntv.core.di

import okhttp3.Interceptor
import okhttp3.Response

/** Sets a generic, non-browser user agent on requests that have none or a blank one. */
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        // A non-blank caller value is kept; header() replaces a blank one rather than adding
        // another.
        val withUa = if (req.header("User-Agent").isNullOrBlank())
            req.newBuilder().header("User-Agent", "VLC/3.0.20 LibVLC/3.0.20").build() else req
        return chain.proceed(withUa)
    }
}
