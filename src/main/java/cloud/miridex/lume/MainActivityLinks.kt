package cloud.miridex.lume

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/*
 * Pairing, Lume Friends, incoming links and app updates, as the activity runs them.
 */

/** Request code of the CAMERA permission asked before a QR scan. */
internal const val DEMANDE_CAMERA_QR = 4107

/** Request code of the picture taken for a QR scan. */
internal const val PHOTO_SCAN_QR = 4108

// ---- Pairing ----

/** Opens the pairing panel above the others; a code or a name already typed is kept. */
internal fun MainActivity.ouvrirAppairage() {
    pairingPanel.visibility = View.VISIBLE
    pairingPanel.bringToFront()
}

/**
 * Closes pairing. A claim still running is dropped (the panel then tells, on reopening, that the
 * previous request was not confirmed). With retourGestion, Mes PC is read again so the new device
 * shows.
 */
internal fun MainActivity.fermerAssociation(retourGestion: Boolean = false) {
    pairingGeneration += 1
    pairingJob?.cancel()
    pairingJob = null
    if (pairingCodeInput === pairingPanel.codeInput) pairingCodeInput = null
    pairingPanel.visibility = View.GONE
    if (retourGestion) loadDevices()
}

/** Sends the code once; a newer claim or a close makes the reply of this one stale. */
internal fun MainActivity.soumettreAssociation(code: String, name: String) {
    pairingJob?.cancel()
    val generation = ++pairingGeneration
    pairingJob = lifecycleScope.launch { soumettreAssociation(this@soumettreAssociation, code, name, generation) }
}

/**
 * Asks for the camera, then for a picture of the QR; the code read from it (through
 * pairingCodeForAssociation) is written into pairingCodeInput. Friends passes its own texts and
 * parser; pairing keeps the defaults.
 */
internal fun MainActivity.demanderAccesCameraEtScanner(
    prompt: String = "Cadre le QR code affiché par Helio ou par le relais.",
    invalidMessage: String = "Ce QR ne contient pas un code d’association valide.",
    deniedMessage: String = "Accès caméra refusé. Tu peux saisir le code d’association.",
    pairingCodeForAssociation: (String) -> String? = ::pairingCodeFromQr,
) {
    scanQr = DemandeScanQr(prompt, invalidMessage, deniedMessage, pairingCodeForAssociation)
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        prendrePhotoQr()
    } else {
        requestPermissions(arrayOf(Manifest.permission.CAMERA), DEMANDE_CAMERA_QR)
    }
}

private fun MainActivity.prendrePhotoQr() {
    val demande = scanQr ?: return
    val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    try {
        startActivityForResult(capture, PHOTO_SCAN_QR)
        Toast.makeText(this, demande.prompt, Toast.LENGTH_SHORT).show()
    } catch (_: android.content.ActivityNotFoundException) {
        scanQr = null
        Toast.makeText(this, "Aucune application photo disponible. Saisis le code.", Toast.LENGTH_LONG).show()
    }
}

/** onRequestPermissionsResult: true when the answer was the camera asked for a QR scan. */
internal fun MainActivity.recevoirPermissionCamera(requestCode: Int, grantResults: IntArray): Boolean {
    if (requestCode != DEMANDE_CAMERA_QR) return false
    val demande = scanQr ?: return true
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
        prendrePhotoQr()
    } else {
        scanQr = null
        Toast.makeText(this, demande.deniedMessage, Toast.LENGTH_LONG).show()
    }
    return true
}

/**
 * onActivityResult: true when the result was the QR picture. The picture comes back as the
 * camera's "data" bitmap, or as a content URI.
 */
internal fun MainActivity.recevoirScanQr(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    if (requestCode != PHOTO_SCAN_QR) return false
    val demande = scanQr ?: return true
    scanQr = null
    if (resultCode != Activity.RESULT_OK) return true
    @Suppress("DEPRECATION")
    val image = data?.extras?.get("data") as? Bitmap
        ?: data?.data?.let { uri ->
            runCatching { contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        }
    val code = image?.let(::lireQrCode)?.let(demande.parse)
    val field = pairingCodeInput
    if (code == null || field == null) {
        Toast.makeText(this, demande.invalidMessage, Toast.LENGTH_LONG).show()
    } else {
        field.setText(code)
        field.setSelection(code.length)
        field.error = null
    }
    return true
}

/** The text of the QR code in the picture, or null when none can be read. */
internal fun lireQrCode(image: Bitmap): String? {
    val pixels = IntArray(image.width * image.height)
    image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
    val source = RGBLuminanceSource(image.width, image.height, pixels)
    return try {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    } catch (_: ReaderException) {
        null
    }
}

// ---- Lume Friends ----

/** Opens the Friends hub with the account's rights read again (the last known ones if that fails). */
internal fun MainActivity.ouvrirLumeFriends() {
    ouvrirFriendsAvecDroits { rights -> friendsGuest.hub(rights) }
}

/** Personal home's Friends entry. */
internal fun MainActivity.showFriends() = ouvrirLumeFriends()

/** A Friends link: the hub, then the code page prefilled with the invitation code. */
internal fun MainActivity.ouvrirCodeFriends(code: String) {
    ouvrirFriendsAvecDroits { rights ->
        friendsGuest.hub(rights)
        friendsGuest.code(code)
    }
}

internal fun MainActivity.ouvrirCreationFriends() = friendsHost.create()

internal fun MainActivity.ouvrirInvitationsHoteFriends() = friendsHost.invitations()

/** Forgets the guest session's invite, target and rights. */
internal fun MainActivity.clearFriendSessionState() {
    activeFriendInviteId = null
    activeFriendTarget = null
    activeFriendPermissions = null
}

private fun MainActivity.ouvrirFriendsAvecDroits(open: (AccountCapabilities) -> Unit) {
    if (!cloud.isLoggedIn()) {
        showLogin("Connecte-toi pour ouvrir Lume Friends.")
        return
    }
    friendsJob?.cancel()
    val generation = loginGeneration
    friendsJob = lifecycleScope.launch {
        val rights = try {
            cloud.accountCapabilities()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            accountCapabilities
        }
        // A sign-out or another account in the meantime drops the opening.
        if (generation == loginGeneration && cloud.isLoggedIn()) open(rights)
    }
}

// ---- Incoming links ----

/**
 * Presents the held incoming link once: an expired one is announced, a link waiting for sign-in
 * stays quiet until the account is signed in, and an open decision is not shown twice. The link
 * is dropped when the dialog closes without DialogLinkAction keeping it.
 */
internal fun MainActivity.presenterDestination() {
    if (isFinishing || isDestroyed) return
    if (incomingLinks.takeExpired()) {
        Toast.makeText(this, "Lien expiré. Rouvre le lien pour recommencer.", Toast.LENGTH_LONG).show()
    }
    val link = incomingLinks.peek() ?: return
    if (linkDialog?.isShowing == true) return
    val loggedIn = cloud.isLoggedIn()
    if (incomingLinks.awaitingLogin && !loggedIn) return
    val active = presenterDestinationInteractionBusy()
    val keep = Ref.BooleanRef()
    val account = cloud.email.takeIf(String::isNotEmpty)
    linkDialog = incomingLinkDialog(
        this,
        link.type,
        active,
        loggedIn,
        account,
        DialogLinkAction(this, link, active, keep, loggedIn, cloud.email, loginGeneration),
        DialogConsumeAction(this, link),
    ).apply {
        setOnDismissListener {
            linkDialog = null
            if (!keep.element) incomingLinks.consume(link)
        }
        show()
    }
}

/** A session, its preparation or reconnection, a claim on its way or a Friends window: links wait. */
internal fun MainActivity.presenterDestinationInteractionBusy(): Boolean =
    target != null || preparationActive || reconnectPresentation.active ||
        pairingJob?.isActive == true ||
        (friendsGuestFlow.isInitialized() && friendsGuest.isShowing) ||
        (friendsHostFlow.isInitialized() && friendsHost.isShowing)

/** A menu panel (or the Friends windows) covers the stream. */
internal fun MainActivity.panneauOuvert(): Boolean {
    val root = binding.root
    val panel = (0 until root.childCount).map(root::getChildAt).any {
        it.visibility == View.VISIBLE && (it is LumeMenuPanel || it is SessionOverlayFrame || it is LabPanel)
    }
    return panel || (friendsGuestFlow.isInitialized() && friendsGuest.isShowing) ||
        (friendsHostFlow.isInitialized() && friendsHost.isShowing)
}

/** onPause/onStop: the Friends windows stop their polling and steps, keeping their page. */
internal fun MainActivity.suspendreFriends() {
    if (friendsGuestFlow.isInitialized()) friendsGuest.suspendForBackground()
    if (friendsHostFlow.isInitialized()) friendsHost.suspendForBackground()
}

// ---- Updates ----

/** Opens the update dialog, which checks the manifest at once. */
internal fun MainActivity.chercherMaj() {
    updateDialog.open()
}

/** The update dialog closed: a link kept while it was open is presented now. */
internal fun MainActivity.ouvrirApresVerificationMaj() {
    presenterDestination()
}
