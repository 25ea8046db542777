package fr.galnovex.motion.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdManager.DiscoveryListener
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.net.InetAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.locks.LockSupport
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSystemClock

/**
 * Un tenant-lieu du téléphone et du réseau, pour le démarrage et les tests : la part que
 * Robolectric ne joue pas de lui-même (caméra arrière, micro au rythme réel, Wi-Fi qui trouve le
 * studio, réponse aux autorisations), et les gestes d'une personne devant l'écran.
 */
object Hote {
    private var demandeRepondue: ShadowActivity.PermissionsRequest? = null
    private val recherches = mutableSetOf<DiscoveryListener>()

    /** Une caméra arrière, et un micro qui rend du silence au rythme d'un vrai. */
    fun telephone() {
        val app = RuntimeEnvironment.getApplication()
        val caracteristiques = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(caracteristiques).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
        }
        shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", caracteristiques)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(tampon: ByteBuffer, taille: Int, bloquant: Boolean): Int {
                    // 16-bit mono at 48 kHz: 96 000 bytes a second.
                    LockSupport.parkNanos(taille * 1_000_000_000L / 96_000)
                    return taille
                }
            }
        }
        // A phone has been on for a while: its clock is not near zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    }

    fun lancer(mac: String?): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        mac?.let { intent.putExtra("mac", it) }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Répond, une fois, à la dernière demande d'autorisations. */
    fun autoriser(activite: Activity, oui: Boolean) {
        val demande = shadowOf(activite).lastRequestedPermission ?: return
        if (demande === demandeRepondue) return
        demandeRepondue = demande
        val permissions = demande.requestedPermissions
        if (oui) shadowOf(activite.application).grantPermissions(*permissions)
        val reponse = if (oui) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Back through the system's path, which also ends the request in flight.
        shadowOf(activite).internalCallDispatchActivityResult("@android:requestPermissions:", demande.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { reponse }))
    }

    /** Le Wi-Fi : toute recherche nouvelle trouve le studio sur 127.0.0.1:[port]. */
    fun wifi(activite: Activity, port: Int) {
        val nsd = shadowOf(activite.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val service = NsdServiceInfo().apply {
            serviceName = "Studio"
            serviceType = Decouverte.TYPE
            hostAddresses = listOf(InetAddress.getByName("127.0.0.1"))
            this.port = port
        }
        for (recherche in nsd.getDiscoveryListeners(Decouverte.TYPE).orEmpty()) {
            if (recherches.add(recherche)) recherche.onServiceFound(service)
        }
        for (resolution in nsd.getResolveListeners(service).orEmpty()) resolution.onServiceResolved(service)
    }

    /** Laisse passer [ms] millisecondes, boucle principale comprise. */
    fun tourner(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun vues(v: View?): List<View> = when (v) {
        null -> emptyList()
        is ViewGroup -> listOf(v) + (0 until v.childCount).flatMap { vues(v.getChildAt(it)) }
        else -> listOf(v)
    }

    /** Le texte d'état affiché à l'écran. */
    fun ecran(activite: Activity): String =
        vues(activite.findViewById<View>(android.R.id.content)).filterIsInstance<TextView>().filter { it !is Button }.joinToString("\n") { it.text }

    /** Appuie sur le bouton dont le texte commence par [mot]. */
    fun appuyer(activite: Activity, mot: String): Boolean {
        val bouton = vues(activite.findViewById<View>(android.R.id.content)).filterIsInstance<Button>()
            .firstOrNull { mot.isNotBlank() && it.text.startsWith(mot, ignoreCase = true) } ?: return false
        return bouton.performClick()
    }
}
