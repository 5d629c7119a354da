package hu.lorvivio.servicephoto

// Szerveroldali licencellenőrzés futtatása a megadott NAS-címmel.
suspend fun runServerCheck(store: LicenseStore, nasHost: () -> String) {
    // nasHost is evaluated when the check starts, so the current host is used.
    store.checkServer(nasHost(), true)
}
