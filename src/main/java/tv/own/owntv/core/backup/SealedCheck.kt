package tv.own.owntv.core.backup

import java.io.File

/** True when the file is an encrypted backup container. */
internal suspend fun isSealedContainer(file: File): Boolean =
    BackupContainer.probe(file) == BackupContainer.Kind.ENCRYPTED_CONTAINER
