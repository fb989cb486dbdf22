/*
 * Exposes the client's readObject as a function, reading one JSON object as flat strings.
 */
package tv.own.owntv.core.parser

import android.util.JsonReader

internal class StreamObjectsReader(private val client: XtreamClient) : Function1<JsonReader, Map<String, String>> {
    override fun invoke(r: JsonReader): Map<String, String> = client.readObject(r)
}
