/*
 * Checks a JSON manifest for a newer build of the running app, downloads the announced APK into
 * the cache directory, verifies it and opens the Android package installer on it. Each entry point
 * starts a named background thread through run and returns its UpdateOperation at once. Results
 * reach the caller as Etat values through operation.deliver, and any exception other than
 * CancellationException becomes an Echec whose text depends on the step name. The calls go in
 * order: verifier yields Disponible, telecharger turns that release into Prete, and installer
 * opens the installer. Both telecharger and installer run validatePackage on the file before
 * reporting or opening it.
 */
package cloud.miridex.lume

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread

internal object AppUpdater {
    private const val MANIFEST_URL = "https://updates.example/dev/android-dev.json"
    /**
     * 64 KiB, or 65536 bytes, checked against the buffered total before each write.
     */
    private const val MAX_MANIFEST_BYTES = 64 * 1024
    /**
     * 256 MiB, applied both to the declared Content-Length and to the bytes actually counted.
     */
    private const val MAX_APK_BYTES = 256L * 1024L * 1024L
    // Manifest signature checks are currently switched off.
    private val signedUpdatesEnabled: Boolean
        get() = false

    /**
     * Filled from the manifest by verifier, with sha256 lowercased there; notes and signature use
     * optString, so their absence does not fail parsing.
     */
    data class Release(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val sha256: String,
        val notes: String,
        val signature: String,
    )

    /**
     * Pairs a release with its downloaded file; the internal constructor keeps creation inside the
     * module.
     */
    data class Prepared internal constructor(val release: Release, val file: File)

    sealed class Etat {
        object AJour : Etat()
        data class Disponible(val release: Release) : Etat()
        /**
         * A null pourcent means the server sent no usable length, so progress is indeterminate.
         */
        data class Progression(val pourcent: Int?) : Etat()
        data class Prete(val artifact: Prepared) : Etat()
        object InstallateurOuvert : Etat()
        data class Echec(val message: String) : Etat()
    }

    /**
     * When apiBaseSetting() returns a value, the manifest path is appended to it; otherwise the
     * fixed MANIFEST_URL is used.
     */
    internal fun verifier(activity: Activity, onEtat: (Etat) -> Unit): UpdateOperation = run(activity, onEtat, "check") { operation ->
        val connection = connection(apiBaseSetting()?.let { "$it/dev/android-dev.json" } ?: MANIFEST_URL, 10000)
        operation.attach(connection)
        if (connection.responseCode !in 200..299) throw IllegalArgumentException("manifeste inaccessible")
        val bytes = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                operation.check()
                val read = input.read(buffer)
                if (read < 0) break
                // The limit is checked before writing, so 65000 buffered bytes plus a 4096-byte
                // read (69096) fails.
                require(output.size() + read <= MAX_MANIFEST_BYTES) { "manifeste trop volumineux" }
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        // getLong and getString throw on missing keys, and run reports that as the "check"
        // failure.
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        val release = Release(
            json.getLong("versionCode"), json.getString("versionName"), json.getString("url"),
            json.getString("sha256").lowercase(Locale.ROOT), json.optString("notes"), json.optString("signature"),
        )
        validateRelease(release)
        operation.deliver(activity) {
            // Only a strictly higher versionCode is offered: installed 41 with manifest 42 gives
            // Disponible, and 42 against 42 gives AJour.
            onEtat(if (release.versionCode > versionInstallee(activity)) Etat.Disponible(release) else Etat.AJour)
        }
    }

    internal fun telecharger(activity: Activity, release: Release, onEtat: (Etat) -> Unit): UpdateOperation = run(activity, onEtat, "download") { operation ->
        validateRelease(release)
        // The prefix, suffix and cacheDir match what owned requires, so validatePackage and
        // discard accept this file.
        val file = File.createTempFile("lume-update-", ".apk", activity.cacheDir)
        try {
            val connection = connection(release.url, 60000)
            operation.attach(connection)
            if (connection.responseCode !in 200..299) throw IllegalArgumentException("téléchargement inaccessible")
            val length = connection.contentLengthLong
            // contentLengthLong is -1 when the length is unknown; that passes this check and leads
            // to Progression(null).
            require(length <= MAX_APK_BYTES) { "APK trop volumineux" }
            if (length <= 0) operation.deliver(activity) { onEtat(Etat.Progression(null)) }
            var done = 0L; var percent = -1
            connection.inputStream.use { input -> file.outputStream().use { output ->
                val buffer = ByteArray(65536)
                while (true) {
                    operation.check()
                    val read = input.read(buffer)
                    if (read < 0) break
                    done += read
                    // Counting real bytes catches bodies that send no length or run past the
                    // declared one.
                    require(done <= MAX_APK_BYTES) { "APK trop volumineux" }
                    output.write(buffer, 0, read)
                    if (length > 0) {
                        // For 1500000 of 3000000 bytes this gives 50; delivering only on change
                        // caps the updates at 101.
                        val value = (done * 100 / length).coerceIn(0, 100).toInt()
                        if (value != percent) {
                            percent = value
                            operation.deliver(activity) { onEtat(Etat.Progression(value)) }
                        }
                    }
                }
            } }
            val artifact = Prepared(release, file)
            // Runs after both streams are closed, so the digest covers the complete written file.
            validatePackage(activity, artifact)
            operation.check()
            // Posted directly instead of through deliver, so the file can be discarded when the
            // activity is finishing or the operation was cancelled.
            activity.runOnUiThread {
                try {
                    operation.check()
                    if (activity.isFinishing || activity.isDestroyed) discard(activity, artifact) else onEtat(Etat.Prete(artifact))
                } catch (_: CancellationException) { discard(activity, artifact) }
            }
        } catch (error: Throwable) { file.delete(); throw error }
    }

    internal fun installer(activity: Activity, artifact: Prepared, onEtat: (Etat) -> Unit): UpdateOperation = run(activity, onEtat, "install") { operation ->
        validatePackage(activity, artifact); operation.check()
        operation.deliver(activity) { try {
            // check throws IllegalStateException, which the catch below turns into Echec.
            check(activity.packageManager.canRequestPackageInstalls()) { "autorisation requise" }
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", artifact.file)
            // The read grant lets the installer open the content URI built from the authority
            // packageName plus ".updates".
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(intent); onEtat(Etat.InstallateurOuvert)
        } catch (_: Exception) { onEtat(Etat.Echec("Impossible d’ouvrir l’installateur Android. Vérifie l’autorisation d’installation.")) } }
    }

    /**
     * Returns the operation before the thread does any work, so the caller can keep it to act on
     * the running task.
     */
    private fun run(activity: Activity, onEtat: (Etat) -> Unit, name: String, block: (UpdateOperation) -> Unit): UpdateOperation =
        UpdateOperation().also { operation ->
            thread(name = "lume-update-$name") {
                try { block(operation) }
                catch (_: CancellationException) {}
                catch (error: Exception) {
                    // Only the exception class name is logged, never its message.
                    DiagLog.add("maj: $name refusé (${error.javaClass.simpleName})")
                    operation.deliver(activity) { onEtat(Etat.Echec(when (name) {
                        "check" -> "Le serveur est inaccessible ou le manifeste est invalide. Réessaie avec une connexion disponible."
                        "download" -> "Téléchargement incomplet ou paquet non compatible avec cette installation. Aucun installateur ouvert."
                        else -> "Le fichier n’est plus valide ou cette version ne peut pas être installée. Vérifie à nouveau la mise à jour."
                    })) }
                } finally { operation.detach() }
            }
        }

    private fun connection(url: String, timeout: Int): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        // Connect timeout is fixed at 10 s; the read timeout is 10 s for the manifest and 60 s for
        // the APK.
        connectTimeout = 10000; readTimeout = timeout; useCaches = false
        setRequestProperty("Cache-Control", "no-cache")
        if (signedUpdatesEnabled) instanceFollowRedirects = false
    }

    /**
     * Failures throw IllegalArgumentException through require.
     */
    private fun validateRelease(release: Release) {
        require(validateAndroidRelease(SignedAndroidRelease(
            release.versionCode,
            release.versionName,
            release.url,
            release.sha256,
        ))) { "manifeste non canonique" }
        if (signedUpdatesEnabled) {
            require(verifyAndroidReleaseSignature(
                SignedAndroidRelease(
                    release.versionCode,
                    release.versionName,
                    release.url,
                    release.sha256,
                ),
                release.signature,
            )) { "signature de manifeste invalide" }
        }
    }

    /**
     * Cheap file checks come first, then the SHA-256 digest, and only then the parsing of package
     * metadata.
     */
    internal fun validatePackage(activity: Activity, artifact: Prepared) {
        validateRelease(artifact.release)
        // The range 1..MAX_APK_BYTES rejects an empty file as well as an oversized one.
        require(owned(activity, artifact.file) && artifact.file.isFile && artifact.file.length() in 1..MAX_APK_BYTES)
        // ignoreCase lets an upper-case expected digest still match the lower-case hex from
        // sha256.
        require(sha256(artifact.file).equals(artifact.release.sha256, true)) { "empreinte invalide" }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val candidate = checkNotNull(activity.packageManager.getPackageArchiveInfo(artifact.file.path, flags)) { "APK invalide" }
        val installed = activity.packageManager.getPackageInfo(activity.packageName, flags)
        fun code(info: android.content.pm.PackageInfo) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        fun certificates(info: android.content.pm.PackageInfo): Set<String> {
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures
            // Null signers give an empty set; comparing sets makes signer order irrelevant.
            return signers.orEmpty().map { it.toCharsString() }.toSet()
        }
        val existing = certificates(installed)
        // The APK must be this same package, exactly the announced version and strictly newer than
        // the installed one.
        require(candidate.packageName == activity.packageName && code(candidate) == artifact.release.versionCode && code(candidate) > code(installed))
        // The non-empty requirement stops two empty certificate sets from counting as a match.
        require(existing.isNotEmpty() && certificates(candidate) == existing) { "certificat différent" }
    }

    internal fun discard(activity: Activity, artifact: Prepared) {
        if (owned(activity, artifact.file)) artifact.file.delete()
    }

    /**
     * Canonical paths resolve ".." and symlinks, so the file must sit directly in cacheDir and not
     * in a subdirectory.
     */
    private fun owned(activity: Activity, file: File): Boolean =
        file.canonicalFile.parentFile == activity.cacheDir.canonicalFile && file.name.startsWith("lume-update-") && file.name.endsWith(".apk")

    private fun versionInstallee(activity: Activity): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" turns the 32-byte digest into 64 lower-case hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
