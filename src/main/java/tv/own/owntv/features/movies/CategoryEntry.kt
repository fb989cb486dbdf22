package tv.own.owntv.features.movies

import tv.own.owntv.features.live.LiveRailItem

/** A category of the rail is its rail item. */
typealias Category = LiveRailItem

/** One row of the category rail: the category and its count (null while unknown). */
data class CategoryEntry(val category: Category, val count: Int?)
