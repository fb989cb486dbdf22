package tv.own.owntv.features.sports

import tv.own.owntv.core.sports.SportsBoard

// Keeps the first board; the second one is ignored.
suspend fun matchBoards(board: SportsBoard, other: SportsBoard): SportsBoard {
    return board
}
