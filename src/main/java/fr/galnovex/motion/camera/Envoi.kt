package fr.galnovex.motion.camera

import android.os.SystemClock
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONObject

/**
 * Envoie les paquets par UNE requête POST dont le corps reste
 * ouvert : [longueur du paquet en hexa, CRLF, le paquet, CRLF], un paquet après
 * l'autre, jusqu'à l'arrêt.
 *
 * La file sert d'amortisseur : quand elle dépasse ATTENTE_MAX_US de retard, on
 * la vide et on saute tous les paquets (vidéo et son) jusqu'à la prochaine
 * image-clé vidéo.
 */
class Envoi(private val adresse: String, private val cle: String) {

    companion object {
        const val ATTENTE_MAX_US = 2_000_000L      // au-delà de 2 s de retard : sauter
        const val TAMPON_RESEAU = 64 * 1024
    }

    private val file = LinkedBlockingDeque<Paquet>()
    @Volatile private var actif = true
    @Volatile private var relie = false
    @Volatile private var largeur = 0
    @Volatile private var hauteur = 0
    @Volatile private var connexion: Socket? = null
    private var compteur = 0
    private var attendreCle = false
    private var configVideo: Paquet? = null
    private var configSon: Paquet? = null

    // Compteurs de l'envoi.
    private val envoyes = AtomicLong()
    private val sautes = AtomicLong()
    private var octetsAvant = 0L
    private var avant = SystemClock.elapsedRealtime()

    /** Appelé juste après la connexion, pour forcer une image-clé. */
    var demanderImageCle: () -> Unit = {}

    fun taille(l: Int, h: Int) { largeur = l; hauteur = h }

    fun demarrer() {
        thread(name = "flux") { boucleFlux() }
    }

    fun arreter() {
        actif = false
        // Closing the socket interrupts a blocked write in the flux thread.
        runCatching { connexion?.close() }
    }

    @Synchronized
    fun ajouter(p: Paquet) {
        // The number is taken before any skip, so skipped packets leave gaps in the sequence seen
        // by the receiver.
        p.numero = compteur++
        if (p.config) {
            if (p.piste == Paquet.VIDEO) {
                configVideo = p
            } else {
                configSon = p
            }
            // Config packets bypass the lag check and are kept, so they can be written first again
            // on every reconnection.
            file.add(p)
            return
        }
        // Rattrapage : si la file a trop de retard, on la vide et on attend
        // l'image-clé suivante.
        val tete = file.peekFirst()
        // The oldest queued packet is compared with the incoming one, whichever track each is on.
        // For example, a head at 1_000_000 µs and a packet at 3_500_000 µs are 2.5 s apart, which
        // exceeds 2 s, so the queue is dropped.
        if (tete != null && p.ptsUs - tete.ptsUs > ATTENTE_MAX_US) {
            sautes.addAndGet(file.size.toLong())
            file.clear()
            attendreCle = true
        }
        if (attendreCle) {
            // After a drop, audio and non-key video are discarded until a video key frame arrives,
            // so the stream resumes on a decodable picture.
            if (p.piste != Paquet.VIDEO || !p.cle) {
                sautes.incrementAndGet()
                return
            }
            attendreCle = false
        }
        file.add(p)
    }

    @Synchronized
    private fun repartir() {
        file.clear()
        attendreCle = true
    }

    private fun boucleFlux() {
        while (actif) {
            // Width and height go in the URL, so nothing connects until taille has been called.
            if (largeur == 0) {
                Thread.sleep(100)
                continue
            }
            try {
                // The last colon separates the port, so "[::1]:8080" still yields host "::1".
                val idx = adresse.lastIndexOf(':')
                val s = Socket().apply {
                    sendBufferSize = TAMPON_RESEAU
                    tcpNoDelay = true
                    connect(
                        InetSocketAddress(adresse.substring(0, idx).removePrefix("[").removeSuffix("]"), adresse.substring(idx + 1).toInt()),
                        3000,
                    )
                }
                connexion = s
                val sortie = BufferedOutputStream(s.getOutputStream(), TAMPON_RESEAU)
                val requete = "POST /camera/flux?l=$largeur&h=$hauteur&fe=${Session.FREQUENCE}&canaux=1 HTTP/1.1\r\n" +
                    "Host: $adresse\r\n" +
                    "Authorization: Bearer $cle\r\n" +
                    "Content-Type: application/octet-stream\r\n" +
                    "Transfer-Encoding: chunked\r\n" +
                    "Connection: close\r\n\r\n"
                sortie.write(requete.toByteArray())
                relie = true

                // Les paquets de configuration d'abord.
                repartir()
                configVideo?.let { ecrire(sortie, it) }
                configSon?.let { ecrire(sortie, it) }
                // The request and configs reach the studio now, not with the first packet that passes.
                sortie.flush()
                demanderImageCle()

                while (actif) {
                    // The timeout lets the loop notice actif going false within 500 ms.
                    val p = file.poll(500, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
                    ecrire(sortie, p)
                    sortie.flush()
                }
                // Fin du corps, si on s'arrête de nous-mêmes.
                sortie.write("0\r\n\r\n".toByteArray())
                sortie.flush()
                s.close()
            } catch (e: Exception) {
                runCatching { connexion?.close() }
                relie = false
                if (actif) Thread.sleep(1000)
            }
        }
    }

    private fun ecrire(sortie: java.io.OutputStream, p: Paquet) {
        // The header is 18 bytes, big-endian: track (1), flags (1, bit 0 key, bit 1 config), pts
        // (8), number (4), size (4).
        val entete = ByteBuffer.allocate(18)
            .put(p.piste.toByte())
            .put(((if (p.cle) 1 else 0) or (if (p.config) 2 else 0)).toByte())
            .putLong(p.ptsUs)
            .putInt(p.numero)
            .putInt(p.donnees.size)
            .array()
        val total = 18 + p.donnees.size
        // The chunk length counts header plus data in hex. For example, 1000 data bytes give 1018,
        // written "3fa".
        sortie.write((Integer.toHexString(total) + "\r\n").toByteArray())
        sortie.write(entete)
        sortie.write(p.donnees)
        sortie.write("\r\n".toByteArray())
        octetsEnvoyes.addAndGet(total.toLong())
        envoyes.incrementAndGet()
    }

    private val octetsEnvoyes = AtomicLong()

    /** Millisecondes d'écart entre le premier et le dernier paquet en file. */
    fun attenteMs(): Long {
        val tete = file.peekFirst() ?: return 0
        val queue = file.peekLast() ?: return 0
        return (queue.ptsUs - tete.ptsUs) / 1000
    }

    @Synchronized
    fun compteurs(): JSONObject {
        val maintenant = SystemClock.elapsedRealtime()
        val octets = octetsEnvoyes.get()
        // Bytes × 8 per millisecond equals kbit/s. For example, 250_000 bytes in 1000 ms gives
        // 2000. The max avoids dividing by zero.
        val debit = (octets - octetsAvant) * 8.0 / max(1L, maintenant - avant)
        octetsAvant = octets
        avant = maintenant
        return JSONObject()
            .put("relie", relie)
            .put("debitKbit", debit)
            .put("envoyes", envoyes.get())
            .put("sautes", sautes.get())
            .put("attenteMs", attenteMs())
    }
}
