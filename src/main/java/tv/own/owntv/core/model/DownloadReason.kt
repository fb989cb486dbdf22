package tv.own.owntv.core.model

/** Structured reason attached to a download's state. */
enum class DownloadReason {
    ACCOUNT_BUSY,
    REFUSED,
    NOT_FOUND,
    SERVER_ERROR,
    HTTP_ERROR,
    CONNECTION_LOST,
    FOLDER_UNAVAILABLE,
    NO_SPACE,
    FILE_TOO_LARGE,
    WAITING_FOR_WATCHING,
    PAUSED_FOR_WATCHING,
}
