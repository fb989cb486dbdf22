package tv.own.owntv.core.database.entity

import tv.own.owntv.core.model.MediaType

/**
 * Id defaults to 0, so a new row can be constructed before any id exists.
 */
data class CustomCategoryMemberEntity(
    val id: Long = 0,
    val profileId: Long,
    val mediaType: MediaType,
    val contextKey: String,
    val itemId: Long,
    val position: Int,
)
