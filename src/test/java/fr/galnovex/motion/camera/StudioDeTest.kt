package fr.galnovex.motion.camera

import android.app.Activity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail

/** Le studio joué par les tests : un serveur HTTP local qui note ce qu'il reçoit et répond ce qu'on lui dit. */
class StudioDeTest : AutoCloseable {
    class Requete(val uri: String) {
        @Volatile var corps = ByteArray(0)
        val json get() = JSONObject(String(corps))
    }

    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port = serveur.address.port
    val adresse = "127.0.0.1:$port"
    val recues = CopyOnWriteArrayList<Requete>()
    @Volatile var relier = """{"etat": "relie", "studio": {"nom": "Studio"}}"""
    @Volatile var etat = """{"flux": false}"""
    @Volatile var cleConnue = true
    @Volatile var fluxFerme = false
    /** Tient les copies envoyées sans les lire ni répondre, tant que c'est vrai. */
    @Volatile var retenir = false

    init {
        serveur.createContext("/") { e ->
            val chemin = e.requestURI.path
            val requete = Requete(e.requestURI.toString()).also { recues += it }
            while (retenir && chemin == "/camera/copie") Thread.sleep(20)
            // The stream ends when the phone closes it, often without the last chunk.
            val corps = runCatching { e.requestBody.readBytes() }.getOrDefault(ByteArray(0))
            requete.corps = corps
            if (chemin == "/camera/flux") {
                fluxFerme = true
                return@createContext e.close()
            }
            val reponse = when {
                chemin != "/camera/relier" && !cleConnue -> null
                chemin == "/camera/relier" -> relier
                chemin == "/camera/etat" -> etat
                // The studio's clock is one second ahead, and it holds the request 10 ms.
                chemin == "/camera/heure" -> requete.json.getDouble("t1").let { JSONObject().put("t2", it + 1000).put("t3", it + 1010) }.toString()
                else -> "{}"
            }
            val octets = reponse?.toByteArray() ?: ByteArray(0)
            e.sendResponseHeaders(if (reponse == null) 401 else 200, if (octets.isEmpty()) -1 else octets.size.toLong())
            e.responseBody.use { it.write(octets) }
        }
        serveur.executor = Executors.newCachedThreadPool()
        serveur.start()
    }

    fun chemins() = recues.map { it.uri.substringBefore('?') }

    fun derniere(chemin: String) = recues.lastOrNull { it.uri.startsWith(chemin) }

    override fun close() {
        runCatching { serveur.stop(0) }
    }
}

/** L'app lancée par MainActivity, reliée au studio de test et arrêtée à la fin de chaque test. */
abstract class EssaiAppli {
    protected val studio = StudioDeTest()
    protected lateinit var activite: Activity
    /** Le dossier des copies, celui que MainActivity donne à la liaison. */
    protected val dossier get() = activite.getExternalFilesDir(null) ?: activite.filesDir

    protected fun ecran() = Hote.ecran(activite)

    protected fun lancer(mac: String? = studio.adresse, oui: Boolean = true) {
        Hote.telephone()
        activite = Hote.lancer(mac)
        Hote.autoriser(activite, oui)
    }

    protected fun enDirect(etat: String = """{"flux": true}""") {
        lancer()
        studio.etat = etat
        attendre { "En direct vers Studio" in ecran() }
    }

    @After
    fun arreter() {
        Hote.appuyer(activite, "Arrêter")
        studio.close()
    }
}

/** Fait tourner l'app jusqu'à ce que [condition] tienne, ou échoue au bout de [ms]. */
fun attendre(ms: Long = 10_000, condition: () -> Boolean) {
    repeat((ms / 50).toInt()) {
        if (condition()) return
        Hote.tourner(50)
    }
    if (!condition()) fail("toujours pas au bout de $ms ms")
}
