package tv.own.owntv.core.network

import okhttp3.OkHttpClient

/** The client that fetches stream bytes: the shared client without a read or call timeout. */
class StreamingHttpClient(val client: OkHttpClient)
