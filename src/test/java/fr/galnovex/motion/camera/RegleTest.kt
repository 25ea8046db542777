package fr.galnovex.motion.camera

import android.media.MediaFormat
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Les règles de l'envoi et de la copie locale sur lesquelles reposent le direct et les prises. */
@RunWith(RobolectricTestRunner::class)
class RegleTest {
    private fun paquet(piste: Int, cle: Boolean, ptsUs: Long, config: Boolean = false) =
        Paquet(piste, cle, config, ptsUs, byteArrayOf(piste.toByte()))

    private fun ligne(entree: DataInputStream) = buildString {
        while (true) when (val c = entree.read()) {
            '\n'.code -> return@buildString
            '\r'.code -> {}
            else -> append(c.toChar())
        }
    }

    /** Un morceau du corps : sa longueur en hexa, le paquet, CRLF. */
    private fun morceau(entree: DataInputStream) = ByteArray(ligne(entree).toInt(16)).also {
        entree.readFully(it)
        assertEquals("", ligne(entree))
    }

    @Test
    fun envoiEcritEnteteEtMorceauxEtRedonneLesConfigsAChaqueConnexion() {
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { serveur ->
            serveur.soTimeout = 10_000
            val envoi = Envoi("127.0.0.1:${serveur.localPort}", "K")
            val demandes = AtomicInteger()
            envoi.demanderImageCle = { demandes.incrementAndGet() }
            envoi.ajouter(paquet(Paquet.VIDEO, false, 0, config = true))
            envoi.ajouter(paquet(Paquet.SON, false, 0, config = true))
            envoi.taille(640, 360)
            envoi.demarrer()
            var images: Thread? = null
            for (connexion in 1..2) {
                serveur.accept().use { s ->
                    val entree = DataInputStream(s.getInputStream())
                    assertEquals("POST /camera/flux?l=640&h=360&fe=48000&canaux=1 HTTP/1.1", ligne(entree))
                    val entetes = generateSequence { ligne(entree).takeIf { it.isNotEmpty() } }.toList()
                    assertTrue(entetes.toString(), "Authorization: Bearer K" in entetes && "Transfer-Encoding: chunked" in entetes)
                    // Track 0, flags 2 (config), pts 0, number 0, size 1, then the data.
                    assertArrayEquals(byteArrayOf(0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0), morceau(entree))
                    assertEquals(Paquet.SON, morceau(entree)[0].toInt())
                    if (connexion == 1) {
                        // Sound waits for a video key frame; numbers are taken before the skip.
                        envoi.ajouter(paquet(Paquet.SON, false, 10))
                        envoi.ajouter(paquet(Paquet.VIDEO, true, 20))
                        val p = ByteBuffer.wrap(morceau(entree))
                        assertEquals("0 1 20 3", "${p.get()} ${p.get()} ${p.getLong()} ${p.getInt()}")
                        // Once the studio has gone, the next writes fail and Envoi connects again.
                        images = thread { while (demandes.get() < 2) envoi.ajouter(paquet(Paquet.VIDEO, true, 30)).also { Thread.sleep(50) } }
                    }
                }
            }
            images!!.join(5000)
            assertEquals(2, demandes.get())
            envoi.arreter()
        }
    }

    @Test
    fun envoiVideUneFileDePlusDeDeuxSecondesEtAttendUneImageCle() {
        val envoi = Envoi("127.0.0.1:1", "K")
        envoi.ajouter(paquet(Paquet.VIDEO, true, 0))
        envoi.ajouter(paquet(Paquet.SON, false, 1_000_000))
        assertEquals(1000, envoi.attenteMs())
        // 2.5 s behind the head: the queue goes, then sound and non-key video are skipped.
        envoi.ajouter(paquet(Paquet.SON, false, 2_500_000))
        envoi.ajouter(paquet(Paquet.VIDEO, false, 2_600_000))
        assertEquals(0, envoi.attenteMs())
        envoi.ajouter(paquet(Paquet.VIDEO, true, 2_700_000))
        envoi.ajouter(paquet(Paquet.SON, false, 2_800_000))
        assertEquals(100, envoi.attenteMs())
        assertEquals(4, envoi.compteurs().getLong("sautes"))
    }

    @Test
    fun copieCommenceSurUneImageCleEtNoteSonDebut() {
        val fichier = File(RuntimeEnvironment.getApplication().filesDir, "prise-C.mp4")
        val copie = Copie(fichier)
        copie.formatVideo(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360))
        copie.formatSon(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48_000, 1))
        copie.ecrire(paquet(Paquet.SON, false, 100))
        copie.ecrire(paquet(Paquet.VIDEO, false, 200))
        assertEquals(0, copie.octets())
        copie.ecrire(paquet(Paquet.VIDEO, true, 300))
        copie.ecrire(paquet(Paquet.SON, false, 310))
        assertEquals(2, copie.octets())
        assertEquals("300", File(fichier.parent, "prise-C.debut").readText())
        copie.fermer()
    }
}
