/*
 * Runs the live camera under Robolectric against the local test studio. Each test starts with the
 * app streaming, changes the studio's answer to /camera/etat, and polls with attendre until the
 * screen text, the studio's recorded requests or a file in dossier shows the effect. OmbreCapture
 * keeps the last repeating capture request so the lock test can read the settings the app applied.
 * One test builds its own Session aimed at a closed port to force a backlog.
 */
package fr.galnovex.motion.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl

/** Note la dernière requête répétée de la caméra, que Robolectric ne garde pas. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class OmbreCapture : ShadowCameraCaptureSessionImpl() {
    companion object {
        /**
         * Kept in the companion so a test reads it without reaching the shadow instance. It is
         * volatile because the camera side writes it and the test thread reads it.
         */
        @Volatile var derniere: CaptureRequest? = null
    }

    @Implementation
    public override fun setRepeatingRequest(r: CaptureRequest, c: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
        // Only records the request, and returns 1 as the sequence id on every call.
        derniere = r
        return 1
    }
}

/** Jobs 4, 5, 7, 10 et 11 : la caméra en direct, lancée par l'app quand le studio demande le flux. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbreCapture::class])
class SessionTest : EssaiAppli() {
    /**
     * Reads the number after "visé " on screen; the !! fails the test if that text is absent.
     */
    private fun vise() = Regex("visé (\\d+)").find(ecran())!!.groupValues[1].toInt()

    @Before
    fun allumer() = enDirect()

    @Test
    fun fluxDemandeOuvreEnvoiEtFluxCoupeArrete() {
        attendre { studio.derniere("/camera/flux") != null }
        assertEquals("/camera/flux?l=1280&h=720&fe=48000&canaux=1", studio.derniere("/camera/flux")!!.uri)
        // Only sound comes from the shadow camera; Envoi holds it back until a video key frame.
        attendre { (Regex("sautés (\\d+)").find(ecran())?.groupValues?.get(1)?.toLong() ?: 0) > 0 }
        studio.etat = """{"flux": false}"""
        // fluxFerme turns true only after the studio has read the whole stream body, so this also
        // waits for the app to close its upload.
        attendre { "Relié à Studio" in ecran() && studio.fluxFerme }
    }

    @Test
    fun debitViseMonteQuandLaFileEstVide() {
        val avant = vise()
        // With nothing queued the target rate climbs on its own, so any later reading above the
        // first one passes.
        attendre { vise() > avant }
    }

    @Test
    fun debitViseBaisseQuandLEnvoiPrendDuRetard() {
        // Nothing listens there: Envoi cannot connect and its queue grows.
        val libre = ServerSocket(0).use { "127.0.0.1:${it.localPort}" }
        // A Session apart from the app's own, so its queue can back up without touching the live
        // one.
        val session = Session(activite, activite, libre, "cle", {}).apply { demarrer() }
        try {
            val avant = session.mesures().getInt("debitViseKbit")
            attendre { session.mesures().getLong("attenteMs") > Session.ATTENTE_HAUTE_MS }
            // Called directly so the drop is checked now rather than on the session's own
            // schedule.
            session.reguler()
            assertTrue(session.mesures().getInt("debitViseKbit") < avant)
        } finally {
            session.arreter()
        }
    }

    @Test
    fun priseEcritSaCopieLocale() {
        studio.etat = """{"flux": true, "prise": "R1"}"""
        attendre { File(dossier, "prise-R1.mp4").exists() && "● Prise en cours" in ecran() }
        studio.etat = """{"flux": true, "prise": "R2"}"""
        attendre { File(dossier, "prise-R2.mp4").exists() }
        studio.etat = """{"flux": true, "prise": null}"""
        attendre { "● Prise en cours" !in ecran() }
    }

    @Test
    fun resumeMontreLesMesures() {
        attendre { "sautés" in ecran() }
        // Requires a body because the JSON parse needs one.
        val e = studio.recues.last { it.uri == "/camera/etat" && it.corps.isNotEmpty() }.json
        for (cle in listOf("taille", "imagesParSeconde", "debitViseKbit", "batterie", "enCharge", "temperature", "chauffe",
            "copieOctets", "niveau", "sourceHorloge", "horlogeImages", "sourceSon", "debitKbit", "attenteMs", "sautes")) {
            assertTrue(cle, e.has(cle))
        }
        assertTrue(ecran(), "Image : 1280x720" in ecran())
        assertTrue(ecran(), "Caméra : niveau FULL, horloge annoncée REALTIME" in ecran())
        assertTrue(ecran(), "micro CAMCORDER" in ecran())
    }

    @Test
    fun bloquerFigeExpositionEtBalance() {
        attendre { OmbreCapture.derniere != null }
        // assertNotEquals(true, …) passes whether the key is unset (null) or false.
        assertNotEquals(true, OmbreCapture.derniere!!.get(CaptureRequest.CONTROL_AE_LOCK))
        Hote.appuyer(activite, "Bloquer")
        // Checked with no wait, so the press must already have set a new repeating request.
        assertEquals(true, OmbreCapture.derniere!!.get(CaptureRequest.CONTROL_AE_LOCK))
        assertEquals(true, OmbreCapture.derniere!!.get(CaptureRequest.CONTROL_AWB_LOCK))
    }
}
