/*
 * Reads and writes the provider folders (categories) of each source. observe streams them to a
 * screen, while forSourceOnce, insertAll, updateAll and deleteByIds serve a one-shot
 * read-then-write pass over one source.
 */
package tv.own.owntv.core.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Update
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import tv.own.owntv.core.database.entity.CategoryEntity
import tv.own.owntv.core.model.MediaType

@Dao
interface CategoryDao {
    /** The provider folders of one media type in these sources, in provider order. */
    @Query("SELECT * FROM categories WHERE sourceId IN (:sourceIds) AND type = :type ORDER BY sourceId, sortOrder, id")
    fun observe(sourceIds: List<Long>, type: MediaType): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories WHERE id = :id")
    suspend fun getById(id: Long): CategoryEntity?

    @Query("SELECT * FROM categories WHERE sourceId = :sourceId")
    suspend fun forSourceOnce(sourceId: Long): List<CategoryEntity>

    /**
     * Returns the new row ids in the order of the given list, so index i of the result belongs to
     * categories[i].
     */
    @Insert
    suspend fun insertAll(categories: List<CategoryEntity>): List<Long>

    @Query("DELETE FROM categories WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    @Update
    suspend fun updateAll(categories: List<CategoryEntity>)
}
