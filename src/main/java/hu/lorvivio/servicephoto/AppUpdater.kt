package hu.lorvivio.servicephoto

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Alkalmazáson belüli frissítés az app saját szerveréről (a licencszerver címén, api/v1/update):
 * ellenőrzés, letöltés és telepítés a rendszer csomagtelepítőjével.
 */
object AppUpdater {

    /** A szerver leírása az elérhető verzióról; apkUrl már abszolút cím. */
    data class UpdateInfo(
        val versionCode: Long,
        val versionName: String,
        val date: String,
        val notes: String,
        val minVersionCode: Long,
        val apkUrl: String,
    )

    class UpdateException(message: String) : Exception(message)

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun currentVersionName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"

    fun currentVersionCode(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    /** Az elérhető újabb verzió, vagy null, ha ez a legújabb. */
    suspend fun check(ctx: Context, force: Boolean): UpdateInfo? = withContext(Dispatchers.IO) {
        val url = "${LicenseStore(ctx).serverUrl.trimEnd('/')}/api/v1/update".toHttpUrlOrNull()
            ?: throw UpdateException("Érvénytelen frissítési szervercím.")
        val text = try {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw UpdateException("A frissítési szerver hibával válaszolt (HTTP ${response.code}).")
                response.body?.string().orEmpty()
            }
        } catch (e: IOException) {
            throw UpdateException("A frissítési szerver nem érhető el: ${e.message ?: e.javaClass.simpleName}")
        }
        val info = try {
            val json = JSONObject(text)
            UpdateInfo(
                versionCode = json.getLong("versionCode"),
                versionName = json.getString("versionName"),
                date = json.optString("date"),
                notes = json.optString("notes"),
                minVersionCode = json.optLong("minVersionCode"),
                apkUrl = url.resolve(json.getString("apk"))?.toString() ?: throw UpdateException("Érvénytelen frissítési leírás."),
            )
        } catch (e: org.json.JSONException) {
            throw UpdateException("Érvénytelen válasz a frissítési szervertől.")
        }
        info.takeIf { it.versionCode > currentVersionCode(ctx) }
    }

    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings(ctx: Context) {
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Letölti az APK-t a gyorsítótárba; onProgress 0..1 (ismeretlen méretnél nem hívódik). */
    suspend fun download(ctx: Context, info: UpdateInfo, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val file = File(ctx.cacheDir, "update.apk")
        try {
            http.newCall(Request.Builder().url(info.apkUrl).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) throw UpdateException("A letöltés nem sikerült (HTTP ${response.code}).")
                val total = body.contentLength()
                var done = 0L
                file.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
            }
        } catch (e: IOException) {
            throw UpdateException("A letöltés megszakadt: ${e.message ?: e.javaClass.simpleName}")
        }
        file
    }

    /** Átadja az APK-t a csomagtelepítőnek; az eredményt az InstallResultReceiver kapja. */
    fun install(ctx: Context, file: File) {
        val installer = ctx.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val result = PendingIntent.getBroadcast(
                ctx, sessionId, Intent(ctx, InstallResultReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(result.intentSender)
        }
    }
}
