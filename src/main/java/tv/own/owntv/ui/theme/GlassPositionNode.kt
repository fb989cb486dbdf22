/*
 * Modifier node that writes its layout bounds, in root coordinates, into a shared
 * GlassPositionState whenever it is globally positioned; its draw step only draws the content
 * unchanged.
 */
package tv.own.owntv.ui.theme

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw

class GlassPositionNode(var position: GlassPositionState) :
    Modifier.Node(),
    GlobalPositionAwareModifierNode,
    DrawModifierNode {
    /**
     * Records the node's bounds in root coordinates and redraws when they change.
     */
    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        val next = coordinates.boundsInRoot()
        // Compares before writing, so an unchanged position neither rewrites the state nor forces
        // a redraw.
        if (next != position.bounds) {
            position.bounds = next
            invalidateDraw()
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
    }
}
