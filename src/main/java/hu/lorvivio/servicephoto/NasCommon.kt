/*
 * Builds NAS clients from a config and joins relative paths onto its base path. makeUploader and
 * makeBrowser choose the client class by config.kind the same way, and each call builds a new
 * client.
 */
package hu.lorvivio.servicephoto

// =======================================================================
//  Uploader / browser factory
// =======================================================================

fun makeUploader(config: NasConfig): NasUploader = when (config.kind) {
    NasKind.SYNOLOGY -> SynologyClient(config)
    NasKind.QNAP     -> QnapClient(config)
    NasKind.SMB      -> SmbNasClient(config)
}

fun makeBrowser(config: NasConfig): NasBrowser = when (config.kind) {
    NasKind.SYNOLOGY -> SynologyClient(config)
    NasKind.QNAP     -> QnapClient(config)
    NasKind.SMB      -> SmbNasClient(config)
}

// =======================================================================
//  Helper: basePath + relatív útvonal összeállítása
// =======================================================================

fun NasConfig.absolutePath(relative: String): String {
    val rel = relative.trim('/')
    // A relative path of only slashes or nothing gives normalizedBasePath itself; otherwise, for
    // example, base "/photo/" and "/trip/a/" give "/photo/trip/a".
    return if (rel.isEmpty()) normalizedBasePath else "${normalizedBasePath.trimEnd('/')}/$rel"
}
