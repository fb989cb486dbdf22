package tv.own.owntv.core.database

import androidx.room.TypeConverter
import tv.own.owntv.core.model.HlsSupport
import tv.own.owntv.core.model.MediaType
import tv.own.owntv.core.model.RecordingStatus

/**
 * Stored forms the SQL relies on: live items are `'CHANNEL'` (content_order, favourites, the group views), a
 * running recording is `'RUNNING'` (RecordingDao); the other values keep their names. HLS support is its code.
 */
class OwnTVConverters {
    @TypeConverter
    fun fromMediaType(type: MediaType): String = if (type == MediaType.LIVE) CHANNEL else type.name

    @TypeConverter
    fun toMediaType(value: String): MediaType = if (value == CHANNEL) MediaType.LIVE else MediaType.valueOf(value)

    @TypeConverter
    fun fromRecordingStatus(status: RecordingStatus): String =
        if (status == RecordingStatus.RECORDING) RUNNING else status.name

    @TypeConverter
    fun toRecordingStatus(value: String): RecordingStatus =
        if (value == RUNNING) RecordingStatus.RECORDING else RecordingStatus.valueOf(value)

    @TypeConverter
    fun fromHlsSupport(support: HlsSupport): Int = support.code

    @TypeConverter
    fun toHlsSupport(code: Int): HlsSupport = HlsSupport.fromCode(code)

    private companion object {
        const val CHANNEL = "CHANNEL"
        const val RUNNING = "RUNNING"
    }
}
