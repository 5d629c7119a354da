package hu.lorvivio.servicephoto

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Stores the activated license. Records the highest clock seen to resist rollback. */
class LicenseStore(context: Context) {

    /** Application context. */
    private val appContext = context.applicationContext

    private val prefs = context.getSharedPreferences("license", Context.MODE_PRIVATE)

    var status: LicenseStatus by mutableStateOf<LicenseStatus>(LicenseStatus.Missing)
        private set

    init {
        refresh()
    }

    /** Never trust the wall clock alone against rollback. */
    private fun effectiveNow(): Long {
        val now = System.currentTimeMillis()
        // High-water mark of the clock. Setting the phone back cannot move time backwards here: if
        // lastSeen is 1000 and the clock reads 900, 1000 is returned. Each call persists the
        // result, and the first call stores the current time.
        val high = maxOf(now, prefs.getLong("lastSeen", now))
        prefs.edit().putLong("lastSeen", high).apply()
        return high
    }

    private fun checkExpiry(info: LicenseInfo) {
        val end = info.expiryEndMillis
            ?: throw LicenseException("Ez nem érvényes licenckulcs. Ellenőrizd, hogy a teljes kulcsot másoltad-e be (RNZ1- kezdetű).")
        if (effectiveNow() > end) {
            throw LicenseException("A licenc lejárt (${info.expires}). Új licenckulcsért fordulj a szolgáltatóhoz.")
        }
    }

    /** If the key names a device, it must be this one. */
    private fun checkDevice(info: LicenseInfo) {
        val bound = info.device
        // Fingerprints are compared ignoring case, so a key with lowercase hex still matches.
        if (bound != null && !bound.equals(deviceFingerprint, ignoreCase = true)) {
            throw LicenseException(
                "Ez a licenc egy másik telefonhoz készült (${LicenseManager.format(bound.uppercase())}). " +
                    "Ennek a telefonnak az azonosítója: ${LicenseManager.format(deviceFingerprint)}.",
            )
        }
    }

    fun daysLeft(info: LicenseInfo): Int {
        val end = info.expiryEndMillis ?: return 0
        // toDays truncates, so 36 hours left gives 1. An end already passed clamps to 0.
        return maxOf(0, TimeUnit.MILLISECONDS.toDays(end - effectiveNow()).toInt())
    }

    fun refresh() {
        val raw = prefs.getString("key", null)
        if (raw == null) {
            status = LicenseStatus.Missing
            return
        }
        // The inner catch keeps the parsed info for an expired or foreign-device key. The outer
        // catch covers keys that do not parse at all.
        status = try {
            val info = LicenseManager.parse(raw)
            try {
                checkDevice(info)
                checkExpiry(info)
                LicenseStatus.Valid(info)
            } catch (e: LicenseException) {
                // Intact but unusable (expired / wrong device): surface the
                // reason instead of silently falling back to "no license".
                LicenseStatus.Invalid(info, e.message ?: "")
            }
        } catch (e: LicenseException) {
            // No usable info at all.
            LicenseStatus.Invalid(null, e.message ?: "")
        }
    }

    /** Validate and store a key. Returns an error message, or null on success. */
    fun activate(raw: String): String? {
        // A rejected key returns here, before the server seat is touched.
        install(raw)?.let { return it }
        // A manual key replaces the server seat: hand it back so another device can use it.
        customerCode?.let {
            // Local seat state is cleared before the release request. The release runs in the
            // background, and its failure is ignored.
            prefs.edit().remove("customerCode").apply()
            waitingForApproval = false
            serverMessage = null
            // The URL and body are captured before launching, so the request does not read prefs
            // later.
            val server = serverUrl
            val body = JSONObject()
                .put("device_id", deviceId).put("device_token", deviceToken)
            CoroutineScope(Dispatchers.IO).launch {
                runCatching { LicenseServerClient.post(server, "release", body) }
            }
        }
        return null
    }

    /** Drops this phone's waiting request on the server, with the release call activate uses. */
    suspend fun cancelPending(nas: String?) {
        val body = JSONObject()
            .put("device_id", deviceId).put("device_token", deviceToken).put("nas", nas)
        prefs.edit().remove("customerCode").apply()
        waitingForApproval = false
        serverMessage = null
        runCatching { LicenseServerClient.post(serverUrl, "release", body) }
    }

    private fun install(raw: String): String? {
        return try {
            val info = LicenseManager.parse(raw)
            checkDevice(info)
            checkExpiry(info)
            prefs.edit().putString("key", LicenseManager.compact(raw)).apply()
            status = LicenseStatus.Valid(info)
            null
        } catch (e: LicenseException) {
            e.message
        }
    }

    fun remove() {
        prefs.edit().remove("key").remove("customerCode").apply()
        waitingForApproval = false
        serverMessage = null
        status = LicenseStatus.Missing
    }

    // ---------------- Server-mediated activation ----------------

    var serverUrl: String
        get() = prefs.getString("serverUrl", null) ?: "https://license-server.example"
        set(value) { prefs.edit().putString("serverUrl", value).apply() }

    /** Set while this phone has a request waiting for the admin's approval. */
    var waitingForApproval by mutableStateOf(false)
        private set

    /** The server's latest human message (reason for rejection, or a hint). */
    var serverMessage by mutableStateOf<String?>(null)
        private set

    val info: LicenseInfo?
        get() = when (val s = status) {
            is LicenseStatus.Valid -> s.info
            is LicenseStatus.Invalid -> s.info
            LicenseStatus.Missing -> null
        }

    /** Customer code this phone registered with, if any. */
    var customerCode: String?
        get() = prefs.getString("customerCode", null)
        private set(value) { prefs.edit().putString("customerCode", value).apply() }

    /** Stable per-install identifier the server binds a seat to. */
    private val deviceId: String
        get() {
            prefs.getString("deviceId", null)?.let { return it }
            val androidId = runCatching {
                @Suppress("HardwareIds")
                Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()
            // ANDROID_ID is used only when it has at least 8 letters or digits and is not the one
            // excluded value. Otherwise a random UUID is used. Either result is persisted, so the
            // id stays the same for later calls.
            val id = if (!androidId.isNullOrBlank() && androidId.length >= 8 &&
                androidId.all { it.isLetterOrDigit() } &&
                androidId != "9774d56d682e549c"
            ) {
                "android-$androidId"
            } else {
                UUID.randomUUID().toString()
            }
            prefs.edit().putString("deviceId", id).apply()
            return id
        }

    /** Short hash of [deviceId], shown to the user and matched against device-bound keys. */
    val deviceFingerprint: String
        get() = MessageDigest.getInstance("SHA-256")
            .digest(deviceId.toByteArray())
            .joinToString("") { "%02X".format(it) }
            .take(16)

    private val deviceToken: String
        get() {
            prefs.getString("deviceToken", null)?.let { return it }
            // 32 random bytes give a 44-character Base64 token with no line breaks. It is created
            // once and then reused from prefs.
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val token = Base64.encodeToString(bytes, Base64.NO_WRAP)
            prefs.edit().putString("deviceToken", token).apply()
            return token
        }

    private val appVersion: String
        get() = runCatching {
            // A null versionName also falls back to "?".
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull() ?: "?"

    // ---------------- Server calls ----------------

    /**
     * Register this phone under a customer code. Returns an error
     * message, or null.
     */
    suspend fun activateWithCode(raw: String, nas: String?): String? {
        val clean = raw.trim().uppercase()
        // The code is trimmed and uppercased first, so the length check applies to the cleaned
        // text.
        if (clean.length < 6) return "Add meg a teljes ügyfélkódot."
        return try {
            val body = JSONObject()
                .put("customer_code", clean)
                .put("device_id", deviceId)
                .put("device_token", deviceToken)
                .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})")
                .put("platform", "android")
                .put("app_version", appVersion)
                .put("nas", nas)
            val reply = LicenseServerClient.post(serverUrl, "register", body)
            // post throws on failure, so the code is stored only after the server answered.
            customerCode = clean
            apply(reply)
        } catch (e: LicenseException) {
            e.message
        }
    }

    /**
     * Ask the server what should happen with our seat. A valid licence with
     * more than 30 days left is checked at most once a day unless `force`
     * is set. Errors only surface as [serverMessage] while no valid licence
     * is held.
     */
    suspend fun checkServer(nas: String?, force: Boolean = false) {
        if (customerCode == null) return
        val current = status
        // The throttle uses the raw wall clock, not effectiveNow. It skips only when the licence
        // is valid, has more than 30 days left, and the last reply came within 24 hours. A missing
        // lastServerCheck reads as 0, so the first check always runs.
        if (!force && current is LicenseStatus.Valid &&
            daysLeft(current.info) > 30 &&
            System.currentTimeMillis() - prefs.getLong("lastServerCheck", 0) < TimeUnit.HOURS.toMillis(24)
        ) return
        try {
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("device_token", deviceToken)
                .put("app_version", appVersion)
                .put("nas", nas)
            // Report the licence we hold.
            if (current is LicenseStatus.Valid) body.put("current_expiry", current.info.expires)
            // info also covers an invalid licence, so a device binding is reported even for an
            // expired key.
            body.put("current_bound", if (info?.device != null) "1" else "0")
            info?.id?.let { body.put("current_license_id", it) }
            val reply = LicenseServerClient.post(serverUrl, "check", body)
            val message = apply(reply)
            // While a valid licence is held, server messages and errors are not shown.
            if (message != null && status !is LicenseStatus.Valid) serverMessage = message
        } catch (e: LicenseException) {
            if (status !is LicenseStatus.Valid) serverMessage = e.message
        }
    }

    /**
     * Apply a server reply. A licence string it carries goes through the
     * same local checks as a manual key. Returns an error message, or null.
     */
    private fun apply(reply: LicenseServerClient.Reply): String? {
        // Any reply stamps lastServerCheck, including rejections and revocations.
        prefs.edit().putLong("lastServerCheck", System.currentTimeMillis()).apply()
        serverMessage = reply.message
        if (reply.revoke) {
            // Revoked: drop whatever we held.
            prefs.edit().remove("key").apply()
            waitingForApproval = false
            val message = reply.message ?: "A licencet visszavonták."
            status = LicenseStatus.Invalid(null, message)
            return message
        }
        reply.license?.let { raw ->
            // Only touch the store when the server hands over a different licence.
            val current = status
            val incoming = runCatching { LicenseManager.parse(raw) }.getOrNull()
            // The same licence id as the valid one already held means nothing changes, so the
            // stored key and status stay as they are. A reply that fails to parse falls through to
            // install, which returns the parse error.
            if (current is LicenseStatus.Valid && incoming != null && incoming.id == current.info.id) {
                waitingForApproval = false
                return null
            }
            val error = install(raw)
            waitingForApproval = false
            if (error == null) serverMessage = null
            return error
        }
        // "approved" without a licence in the reply still counts as waiting while nothing valid is
        // held.
        waitingForApproval = reply.state == "pending" ||
            (reply.state == "approved" && status !is LicenseStatus.Valid)
        if (reply.state == "rejected" || reply.state == "blocked") {
            return reply.message ?: "A kérést elutasították."
        }
        return null
    }

    /** Refuse the upload before it leaves the phone (zero traffic), null if allowed. */
    fun checkBeforeUpload(host: String): String? {
        // Re-reads the key so expiry is judged against the current time, not the time of the last
        // refresh.
        refresh()
        return when (val s = status) {
            LicenseStatus.Missing -> "Nincs aktivált licenc."
            is LicenseStatus.Invalid -> s.message
            is LicenseStatus.Valid ->
                s.info.nas?.let { bound ->
                    if (!bound.equals(host, ignoreCase = true)) {
                        "Ez a licenc csak ehhez a NAS-hoz érvényes: $bound. A Beállításokban más cím van megadva."
                    } else null
                }
        }
    }
}
