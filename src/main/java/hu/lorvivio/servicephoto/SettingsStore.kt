/*
 * Reads and writes the NAS connection settings in a private SharedPreferences file and hands them
 * back as a NasConfig. config() fills in defaults for anything never saved: an empty host, user
 * and password, plus a port and base path taken from the NasKind. save() writes every field, so
 * after the first save no default is used any more.
 */
package hu.lorvivio.servicephoto

import android.content.Context

/** A NAS beállításai a telefonon (SharedPreferences), NasConfig-ként visszaadva. */
class SettingsStore(context: Context) {

    /**
     * Every SettingsStore made from any Context reads and writes this same "settings" file.
     */
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Mentés nélkül hiányos (üres cím és felhasználó) konfiguráció, a típus alapértelmezéseivel. */
    fun config(): NasConfig {
        // If no kind is saved, the NasKind named here is used. A saved name that matches no enum
        // constant makes valueOf throw.
        val kind = prefs.getString("kind", null)?.let { NasKind.valueOf(it) } ?: NasKind.SYNOLOGY
        // This is read before the port because the default port depends on it. Once a port has
        // been saved, changing useHttps no longer changes the port.
        val https = prefs.getBoolean("useHttps", false)
        return NasConfig(
            kind = kind,
            host = prefs.getString("host", null) ?: "",
            port = prefs.getInt("port", kind.defaultPort(https)),
            useHttps = https,
            user = prefs.getString("user", null) ?: "",
            password = prefs.getString("password", null) ?: "",
            basePath = prefs.getString("basePath", null) ?: kind.defaultBasePath,
            trustSelfSigned = prefs.getBoolean("trustSelfSigned", false),
        )
    }

    /**
     * apply() updates the in-memory values at once, so a config() call straight after sees them,
     * while the disk write finishes in the background.
     */
    fun save(config: NasConfig) {
        prefs.edit()
            .putString("kind", config.kind.name)
            .putString("host", config.host)
            .putInt("port", config.port)
            .putBoolean("useHttps", config.useHttps)
            .putString("user", config.user)
            .putString("password", config.password)
            .putString("basePath", config.basePath)
            .putBoolean("trustSelfSigned", config.trustSelfSigned)
            .apply()
    }
}
