/*
 * Lists the channels of one category by delegating to channelsInCategory.
 */
package tv.own.owntv.features.live

internal suspend fun LiveViewModel.zapListInCategory(categoryId: Long) =
    channelsInCategory(categoryId)
