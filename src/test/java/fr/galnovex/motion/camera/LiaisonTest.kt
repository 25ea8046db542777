package fr.galnovex.motion.camera

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2, 3, 6, 8, 9 et 12, par MainActivity et un studio local. */
@RunWith(RobolectricTestRunner::class)
class LiaisonTest : EssaiAppli() {
    @Test
    fun autorisationsRefuseesPuisDemandeesDeNouveau() {
        lancer(null, oui = false)
        attendre { "Autorise la caméra et le micro" in ecran() }
        Hote.appuyer(activite, "Commencer")
        Hote.autoriser(activite, true)
        attendre { "Je cherche" in ecran() }
    }

    @Test
    fun rechercheRappelleAuBoutDeDixSecondesPuisSeRelieAuStudioTrouve() {
        lancer(null)
        attendre { "Je cherche" in ecran() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(ecran(), "Toujours rien" in ecran())
        Hote.wifi(activite, studio.port)
        attendre { studio.derniere("/camera/relier")?.corps?.isNotEmpty() == true }
        val identite = Identite(activite)
        assertEquals(identite.json().toString(), studio.derniere("/camera/relier")!!.json.toString())
    }

    @Test
    fun relierAttendPuisFinitSurUnRefus() {
        studio.relier = """{"etat": "attente", "studio": {"nom": "Studio"}}"""
        lancer()
        attendre { "Studio trouvé : Studio." in ecran() }
        studio.relier = """{"etat": "refuse", "studio": {"nom": "Studio"}}"""
        attendre { "Studio connaît déjà un autre téléphone" in ecran() }
        val n = studio.recues.size
        Hote.tourner(2500)
        assertEquals(n, studio.recues.size)
    }

    @Test
    fun cleInconnueRevientARelierEtEteintLaCamera() {
        enDirect()
        val relier = studio.chemins().count { it == "/camera/relier" }
        studio.cleConnue = false
        attendre { studio.chemins().count { it == "/camera/relier" } > relier && studio.fluxFerme }
    }

    @Test
    fun cinqEchecsRelancentLaRecherche() {
        lancer(null)
        Hote.wifi(activite, studio.port)
        attendre { "Relié à Studio" in ecran() }
        studio.close()
        attendre { "Studio ne répond pas" in ecran() }
        attendre(15_000) { "Je cherche" in ecran() }
    }

    @Test
    fun horlogeMesureeEnHuitAllersRetours() {
        enDirect()
        attendre { studio.recues.any { it.uri == "/camera/etat" && it.corps.isNotEmpty() && !it.json.isNull("ecartMs") } }
        val e = studio.recues.first { it.uri == "/camera/etat" && !it.json.isNull("ecartMs") }.json
        // t2 − t1 = 1000 and t3 − t2 = 10: whatever the way took, écart + aller-retour / 2 = 1000.
        assertEquals(1000.0, e.getDouble("ecartMs") + e.getDouble("allerRetourMs") / 2, 1e-6)
        assertEquals(8, studio.chemins().count { it == "/camera/heure" })
    }

    @Test
    fun copieEnvoyeeDepuisUnOctetMaisPasPendantUnePrise() {
        enDirect("""{"flux": true, "prise": "T", "envoyer": [{"ref": "U", "depuis": 40}]}""")
        File(dossier, "prise-U.mp4").writeBytes(ByteArray(100) { it.toByte() })
        File(dossier, "prise-U.debut").writeText("777")
        Hote.tourner(4500)
        assertFalse("/camera/copie" in studio.chemins())
        studio.etat = """{"flux": true, "envoyer": [{"ref": "U", "depuis": 40}]}"""
        attendre { studio.derniere("/camera/copie")?.corps?.size == 60 }
        val copie = studio.derniere("/camera/copie")!!
        assertEquals("/camera/copie?ref=U&depuis=40&total=100&debutUs=777", copie.uri)
        assertArrayEquals(ByteArray(60) { (it + 40).toByte() }, copie.corps)
    }

    @Test
    fun jeterSaufLaCopieEnvoyeeEtCeQuiSortDuDossier() {
        lancer()
        val envoyee = File(dossier, "prise-K.mp4").apply { writeBytes(ByteArray(10)) }
        val jetee = File(dossier, "prise-D.mp4").apply { writeBytes(ByteArray(10)) }
        File(dossier, "prise-D.debut").writeText("1")
        // With this folder, "prise-/../../z.mp4" reaches the parent folder.
        File(dossier, "prise-").mkdir()
        val dehors = File(dossier.parentFile, "z.mp4").apply { writeBytes(ByteArray(10)) }
        studio.retenir = true
        studio.etat = """{"envoyer": [{"ref": "K", "depuis": 0}]}"""
        attendre { studio.derniere("/camera/copie") != null }
        studio.etat = """{"jeter": ["K", "D", "/../../z"]}"""
        attendre { !jetee.exists() && !File(dossier, "prise-D.debut").exists() }
        assertTrue(envoyee.exists())
        assertTrue(dehors.exists())
        studio.retenir = false
    }

    @Test
    fun arreterCoupeToutEtCommencerRepart() {
        enDirect()
        Hote.appuyer(activite, "Arrêter")
        assertEquals("Arrêté. Les copies sont dans Android/data/fr.galnovex.motion.camera.essai/files.", ecran())
        attendre { studio.fluxFerme }
        Hote.tourner(2500)
        val n = studio.recues.size
        Hote.tourner(2500)
        assertEquals(n, studio.recues.size)
        Hote.appuyer(activite, "Commencer")
        attendre { "/camera/relier" in studio.chemins().drop(n) }
    }
}
