package fr.galnovex.motion.camera

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.fail

/** Le studio joué par les tests : un serveur HTTP local qui note ce qu'il reçoit et répond ce qu'on lui dit. */
class StudioDeTest : AutoCloseable {
    class Requete(val uri: String, val corps: ByteArray) {
        val json get() = JSONObject(String(corps))
    }

    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val adresse = "127.0.0.1:${serveur.address.port}"
    val recues = CopyOnWriteArrayList<Requete>()
    @Volatile var relier = """{"etat": "relie", "studio": {"nom": "Studio"}}"""
    @Volatile var etat = """{"flux": false}"""
    @Volatile var cleConnue = true
    @Volatile var fluxFerme = false

    init {
        serveur.createContext("/") { e ->
            val chemin = e.requestURI.path
            // The stream's body never ends while it runs: it is noted before being read.
            if (chemin == "/camera/flux") recues += Requete(e.requestURI.toString(), ByteArray(0))
            // The stream ends when the phone closes it, often without the last chunk.
            val corps = runCatching { e.requestBody.readBytes() }.getOrDefault(ByteArray(0))
            if (chemin == "/camera/flux") {
                fluxFerme = true
                return@createContext e.close()
            }
            recues += Requete(e.requestURI.toString(), corps)
            val reponse = when {
                chemin != "/camera/relier" && !cleConnue -> null
                chemin == "/camera/relier" -> relier
                chemin == "/camera/etat" -> etat
                // The studio's clock is one second ahead and answers at once.
                chemin == "/camera/heure" -> JSONObject().put("t2", JSONObject(String(corps)).getDouble("t1") + 1000)
                    .put("t3", JSONObject(String(corps)).getDouble("t1") + 1000).toString()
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

    override fun close() = serveur.stop(0)
}

/** Fait tourner l'app jusqu'à ce que [condition] tienne, ou échoue au bout de [ms]. */
fun attendre(ms: Long = 10_000, condition: () -> Boolean) {
    repeat((ms / 50).toInt()) {
        if (condition()) return
        Hote.tourner(50)
    }
    if (!condition()) fail("toujours pas au bout de $ms ms")
}
