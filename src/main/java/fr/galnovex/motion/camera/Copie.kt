package fr.galnovex.motion.camera

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Recopie dans un fichier MP4, via MediaMuxer, les paquets déjà encodés, sans transcodage.
 * Le muxeur ne s'ouvre qu'une fois les formats vidéo et son connus.
 */
internal class Copie(private val fichier: File) {
    private var muxer: MediaMuxer? = null
    private var pisteVideo = -1
    private var pisteSon = -1
    private var formatVideo: MediaFormat? = null
    private var formatSon: MediaFormat? = null
    private var commencee = false
    private var fermee = false

    /** Octets écrits depuis le début du fichier, en direct. */
    @Volatile
    private var octets = 0L

    @Synchronized
    fun formatVideo(format: MediaFormat) {
        formatVideo = format
        ouvrir()
    }

    @Synchronized
    fun formatSon(format: MediaFormat) {
        formatSon = format
        ouvrir()
    }

    private fun ouvrir() {
        // Opens once, when both formats are known; after fermer it never reopens, even if a format
        // arrives later.
        if (muxer != null || fermee) return
        val vid = formatVideo ?: return
        val snd = formatSon ?: return
        val m = MediaMuxer(fichier.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // MediaMuxer takes every track before start, which is why it waits for both formats.
        pisteVideo = m.addTrack(vid)
        pisteSon = m.addTrack(snd)
        m.start()
        muxer = m
    }

    @Synchronized
    fun ecrire(p: Paquet) {
        val m = muxer ?: return
        if (p.config || fermee) return // la config est portée par formatVideo/formatSon
        if (!commencee) {
            // Audio and video packets before the first video key frame are dropped, so the file
            // starts on a decodable frame.
            if (p.piste != Paquet.VIDEO || !p.cle) return // on attend une image clé vidéo, qui ouvre le flux
            commencee = true
            // Note le PTS du premier échantillon écrit dans un fichier « .debut » voisin.
            runCatching { File(fichier.path.removeSuffix(".mp4") + ".debut").writeText("${p.ptsUs}") }
        }
        val flags = if (p.piste == Paquet.VIDEO && p.cle) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        val info = MediaCodec.BufferInfo().apply { set(0, p.donnees.size, p.ptsUs, flags) }
        m.writeSampleData(if (p.piste == Paquet.VIDEO) pisteVideo else pisteSon, ByteBuffer.wrap(p.donnees), info)
        // Counts sample payload only, not MP4 headers or indexes.
        octets += p.donnees.size
    }

    /**
     * Read without the lock; the volatile field suffices for one long.
     */
    fun octets(): Long = octets

    @Synchronized
    fun fermer() {
        // Set first so that packets and formats that arrive afterwards are ignored.
        fermee = true
        muxer?.apply {
            runCatching { stop() } // peut échouer si rien n'a été écrit
            release()
        }
        muxer = null
    }
}
