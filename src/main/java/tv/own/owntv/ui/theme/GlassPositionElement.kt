/*
 * Modifier element for a GlassPositionState: create builds a GlassPositionNode, and update points
 * an existing node at the new state rather than rebuilding it.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

data class GlassPositionElement(
    val position: GlassPositionState,
) : ModifierNodeElement<GlassPositionNode>() {
    override fun create() = GlassPositionNode(position)
    override fun update(node: GlassPositionNode) {
        node.position = position
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "glassPosition"
    }
}
