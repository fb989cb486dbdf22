/*
 * Appends a category for each object carrying category_id; a missing category_name falls back to
 * the id.
 */
package tv.own.owntv.core.parser

internal class CategoryCollector(private val out: ArrayList<XtCategory>) : suspend (Map<String, String>) -> Unit {
    override suspend fun invoke(m: Map<String, String>) {
        val id = m["category_id"] ?: return
        out += XtCategory(id, m["category_name"] ?: id)
    }
}
