package hu.lorvivio.servicephoto

/** Az aktuális licenc-állapot a kliens szemével. */
sealed interface LicenseStatus {
    data object Missing : LicenseStatus
    data class Valid(val info: LicenseInfo) : LicenseStatus
    /**
     * Info is nullable here, while Valid always carries one.
     */
    data class Invalid(val info: LicenseInfo?, val message: String) : LicenseStatus
}
