/*
 * Runs a background loop that links the phone to a studio over HTTP, reports camera state every
 * two seconds and carries out the studio's reply: switch the camera, mark a take, delete local
 * copies or upload one. Until the studio answers "relie", each round posts the identity without a
 * key; after that, each round posts the session's measurements with the clock offset, and a 401
 * sends it back to linking. Volatile fields are shared with the upload thread: priseEnCours stops
 * an upload, envoiCopie allows only one upload and protects its file from deletion, and avancement
 * feeds the progress line on screen.
 */
package fr.galnovex.motion.camera

import android.os.SystemClock
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Le lien entre ce téléphone et le studio sur le Mac : se relie au Mac, lui rend compte de l'état
 * de la caméra, reçoit le flux et la prise voulus, et envoie les copies locales demandées.
 */
class Liaison(
    private val adresse: String,
    private val identite: Identite,
    private val dossier: File,
    /** Affiche un message à l'écran. */
    private val surEcran: (String) -> Unit,
    /** Allume ou éteint la caméra. */
    private val camera: (Boolean) -> Unit,
    /** La session en cours, si la caméra tourne. */
    private val session: () -> Session?,
    /** Appelé quand le studio ne répond plus après cinq essais. */
    private val surPerdu: () -> Unit,
) {
    /**
     * Cleared by arreter, by a refusal or after five failures in a row; the loop and the upload
     * both check it.
     */
    @Volatile
    private var actif = true

    /**
     * True only while the studio wants the stream and names a take; the upload thread rereads it
     * before each chunk.
     */
    @Volatile
    private var priseEnCours = false

    /**
     * Ref of the copy being uploaded, or null; set before the upload thread starts and cleared in
     * its finally block.
     */
    @Volatile
    private var envoiCopie: String? = null

    /** Écart d'horloge mesuré avec le Mac, en millisecondes. */
    @Volatile
    private var ecartMs = Double.NaN

    /**
     * Round trip of the best clock sample; NaN until the first measurement, and sent as JSON null
     * until then.
     */
    @Volatile
    private var allerRetourMs = Double.NaN

    @Volatile
    private var avancement = ""

    /**
     * Thrown by poster on a 401 so the loop goes back to linking without counting a failure.
     */
    private class NonAutorise : Exception()

    fun demarrer() {
        thread(name = "liaison") { boucle() }
    }

    fun arreter() {
        // Only clears the flag: the loop stops after its current round and pause, and an upload
        // stops before its next chunk.
        actif = false
    }

    private fun boucle() {
        var relie = false
        var studio = "le Mac"
        var echecs = 0
        var derniereHorloge = 0L

        while (actif) {
            try {
                if (!relie) {
                    val reponse = JSONObject(poster("/camera/relier", identite.json().toString(), avecCle = false))
                    // If the name is missing or blank, the name from the previous round is kept.
                    studio = reponse.optJSONObject("studio")?.optString("nom")?.takeIf { it.isNotBlank() } ?: studio
                    when (reponse.optString("etat")) {
                        "relie" -> relie = true
                        "refuse" -> {
                            surEcran("$studio connaît déjà un autre téléphone sous ce nom. Désinstalle puis réinstalle l'app.")
                            // A refusal ends the loop for good without calling surPerdu.
                            actif = false
                            return
                        }
                        else -> surEcran(
                            "Studio trouvé : $studio.\n\nSur le Mac, dans Sources, clique sur Ajouter une caméra, puis sur « ${identite.nom} »."
                        )
                    }
                }

                if (relie) {
                    val s = session()
                    if (s != null) {
                        // reguler runs every round that has a session, before its measurements are
                        // read.
                        s.reguler()
                        // L'horloge est remesurée au plus toutes les 30 s.
                        if (SystemClock.elapsedRealtime() - derniereHorloge > 30_000) {
                            // derniereHorloge starts at 0, so the first round with a session
                            // measures at once; this can block for up to eight requests.
                            mesurerHorloge()
                            derniereHorloge = SystemClock.elapsedRealtime()
                        }
                    }

                    // Without a session the report holds only camera, ecartMs and allerRetourMs.
                    val etat = s?.mesures() ?: JSONObject()
                    // L'état de la caméra part au Mac, qui répond par le flux et la prise voulus.
                    etat.put("camera", if (s != null) "flux" else "arret")
                    etat.put("ecartMs", if (ecartMs.isNaN()) JSONObject.NULL else ecartMs)
                    etat.put("allerRetourMs", if (allerRetourMs.isNaN()) JSONObject.NULL else allerRetourMs)
                    val reponse = JSONObject(poster("/camera/etat", etat.toString(), avecCle = true))

                    val flux = reponse.optBoolean("flux")
                    // A JSON null or blank "prise" both mean no take.
                    val priseDemandee = if (reponse.isNull("prise")) null else reponse.optString("prise").takeIf { it.isNotBlank() }
                    // A take is only copied while streaming: with flux false and prise "A", copier
                    // receives null.
                    s?.copier(if (flux) priseDemandee else null)
                    priseEnCours = flux && priseDemandee != null
                    suivreCopies(reponse, s)
                    // The camera is switched only when the wanted state differs from the actual
                    // one, for example flux true with no session gives camera(true); resetting
                    // derniereHorloge remeasures the clock once the session exists.
                    if (flux != (s != null)) {
                        camera(flux)
                        if (flux) derniereHorloge = 0L
                    }

                    val message = when {
                        s != null && flux -> (if (priseEnCours) "● Prise en cours\n" else "") + resume(etat, studio)
                        else -> "Relié à $studio.\n\nL'image part dès que la fenêtre de capture est ouverte sur le Mac."
                    }
                    // L'avancement de l'envoi d'une copie s'affiche au-dessus du reste.
                    surEcran(if (avancement.isNotEmpty()) "$avancement\n\n$message" else message)
                }
                // Reached only after a round with no exception, so echecs counts consecutive
                // failures; a 401 leaves it unchanged.
                echecs = 0
            } catch (f: NonAutorise) {
                relie = false
                camera(false)
            } catch (e: Exception) {
                echecs++
                surEcran("$studio ne répond pas. Nouvel essai…")
                // Five failed rounds in a row, each followed by the 2 s pause, stop the loop and
                // switch the camera off.
                if (echecs >= 5) {
                    actif = false
                    camera(false)
                    surPerdu()
                    return
                }
            }
            // The pause also follows refused keys and failures, which sets the retry pace.
            Thread.sleep(2000)
        }
    }

    /**
     * Supprime les copies que le Mac demande de jeter, et lance l'envoi d'une copie qu'il réclame.
     * Jamais pendant une prise, et une seule copie à la fois.
     */
    private fun suivreCopies(reponse: JSONObject, s: Session?) {
        // Deletion runs even during a take; the copy currently being uploaded is skipped.
        reponse.optJSONArray("jeter")?.let { supprimes ->
            for (i in 0 until supprimes.length()) {
                val ref = supprimes.optString(i)
                if (ref.isNotBlank() && ref != envoiCopie) {
                    fichierPrise(ref, "mp4")?.delete()
                    fichierPrise(ref, "debut")?.delete()
                }
            }
        }
        // No new upload during a take or while another one runs.
        if (priseEnCours || envoiCopie != null) return

        val envoyer = reponse.optJSONArray("envoyer") ?: return
        for (i in 0 until envoyer.length()) {
            val demande = envoyer.optJSONObject(i) ?: continue
            val ref = demande.optString("ref")
            val fichier = fichierPrise(ref, "mp4")
            // Skips blank refs, paths outside the folder, missing files and the take the session
            // is still copying.
            if (ref.isBlank() || fichier == null || !fichier.exists() || ref == s?.refEnCopie) continue
            // Set before the thread starts so the next round already sees an upload running.
            envoiCopie = ref
            thread(name = "copie") {
                try {
                    envoyerCopie(ref, fichier, demande.optLong("depuis"))
                } finally {
                    envoiCopie = null
                    avancement = ""
                }
            }
            // Only the first eligible request starts; the others wait for later rounds.
            return
        }
    }

    /** Le fichier local d'une prise, s'il se trouve bien directement dans [dossier]. */
    private fun fichierPrise(ref: String, extension: String): File? = runCatching {
        // Comparing canonical parents rejects refs that hold a separator or "..", such as "../x";
        // if canonicalisation throws, the result is null.
        File(dossier, "prise-$ref.$extension").takeIf { it.canonicalFile.parentFile == dossier.canonicalFile }
    }.getOrNull()

    /**
     * Téléverse au Mac la copie locale d'une prise, à partir de l'octet [depart]. L'envoi s'arrête
     * dès qu'une prise commence.
     */
    private fun envoyerCopie(ref: String, fichier: File, depart: Long) {
        val total = fichier.length()
        if (depart >= total) return

        // The "debut" file holds the start time in microseconds; if it is missing or unreadable, 0
        // is sent.
        val debutUs = runCatching { fichierPrise(ref, "debut")!!.readText().trim().toLong() }.getOrDefault(0L)
        val connexion = URL("http://$adresse/camera/copie?ref=$ref&depuis=$depart&total=$total&debutUs=$debutUs")
            .openConnection() as HttpURLConnection
        connexion.requestMethod = "POST"
        connexion.doOutput = true
        connexion.connectTimeout = 3000
        connexion.readTimeout = 30_000
        connexion.setFixedLengthStreamingMode(total - depart)
        connexion.setRequestProperty("Content-Type", "video/mp4")
        connexion.setRequestProperty("Authorization", "Bearer ${identite.cle}")
        try {
            RandomAccessFile(fichier, "r").use { fichierCopie ->
                fichierCopie.seek(depart)
                val tampon = ByteArray(256 * 1024)
                var envoye = depart
                connexion.outputStream.use { sortie ->
                    while (actif && !priseEnCours) {
                        val lu = fichierCopie.read(tampon)
                        if (lu <= 0) break
                        sortie.write(tampon, 0, lu)
                        envoye += lu
                        // Long arithmetic: 250 000 bytes sent of 1 000 000 shows 25 %.
                        avancement = "Envoi de la copie au Mac · ${100 * envoye / total} %"
                    }
                }
            }
            // Reading the response code waits for the Mac's answer before the connection is
            // closed.
            connexion.responseCode
        } catch (e: Exception) {
            // L'échec de l'envoi est ignoré.
        } finally {
            connexion.disconnect()
        }
    }

    /**
     * Mesure l'écart d'horloge avec le Mac en NTP simplifié : huit allers-retours, on garde celui
     * dont l'aller-retour est le plus court.
     */
    private fun mesurerHorloge() {
        var meilleur = Double.MAX_VALUE
        repeat(8) {
            // Failed samples are skipped; if all eight fail, the previous values remain.
            runCatching {
                // Monotonic milliseconds since boot, so the offset relates the Mac's clock to this
                // one.
                val t1 = SystemClock.elapsedRealtimeNanos() / 1e6
                val reponse = JSONObject(poster("/camera/heure", JSONObject().put("t1", t1).toString(), avecCle = true))
                val t4 = SystemClock.elapsedRealtimeNanos() / 1e6
                val t2 = reponse.getDouble("t2")
                val t3 = reponse.getDouble("t3")
                // With t1=100, t2=160, t3=162 and t4=110, the round trip is 10−2=8 and the offset
                // is (60+52)/2=56.
                val allerRetour = (t4 - t1) - (t3 - t2)
                if (allerRetour < meilleur) {
                    meilleur = allerRetour
                    allerRetourMs = allerRetour
                    ecartMs = ((t2 - t1) + (t3 - t4)) / 2
                }
            }
        }
    }

    private fun poster(chemin: String, corps: String, avecCle: Boolean): String {
        val connexion = URL("http://$adresse$chemin").openConnection() as HttpURLConnection
        connexion.requestMethod = "POST"
        connexion.doOutput = true
        connexion.connectTimeout = 2000
        connexion.readTimeout = 3000
        connexion.setRequestProperty("Content-Type", "application/json")
        if (avecCle) connexion.setRequestProperty("Authorization", "Bearer ${identite.cle}")
        return try {
            connexion.outputStream.use { it.write(corps.toByteArray()) }
            // Other error codes return their body as text, which the caller then parses as JSON.
            if (connexion.responseCode == 401) throw NonAutorise()
            val flux = if (connexion.responseCode >= 400) connexion.errorStream else connexion.inputStream
            // With no stream to read, "{}" is returned so parsing still succeeds.
            flux?.bufferedReader()?.use { it.readText() } ?: "{}"
        } finally {
            connexion.disconnect()
        }
    }

    /**
     * Missing keys show their defaults (empty text, NaN, 0), and an unmeasured clock shows "null".
     */
    private fun resume(e: JSONObject, studio: String) = buildString {
        appendLine("En direct vers $studio")
        appendLine("Image : ${e.optString("taille")} · ${"%.1f".format(e.optDouble("imagesParSeconde"))} images/s")
        appendLine("Envoi : ${e.optDouble("debitKbit").toInt()} kbit/s (visé ${e.optInt("debitViseKbit")}) · en attente ${e.optLong("attenteMs")} ms · sautés ${e.optLong("sautes")}")
        appendLine("Horloge : écart ${e.opt("ecartMs")} ms, aller-retour ${e.opt("allerRetourMs")} ms")
        appendLine("Batterie ${e.optInt("batterie")} %" + (if (e.optBoolean("enCharge")) " (en charge)" else "") + " · ${e.optDouble("temperature")} °C · chauffe ${e.optInt("chauffe")}")
        // Bytes are divided by 1 000 000 and truncated, so 1 999 999 shows 1 Mo.
        appendLine("Copie : ${e.optLong("copieOctets") / 1_000_000} Mo")
        append("Caméra : niveau ${e.optString("niveau")}, horloge annoncée ${e.optString("sourceHorloge")}, images sur l'horloge ${e.optString("horlogeImages")} · micro ${e.optString("sourceSon")}")
    }
}
