package fr.galnovex.motion.camera

import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/*
 * Le démarrage de l'app sous Robolectric, son hôte ici. Ce n'est pas un test : il fait la part
 * du téléphone et rien de plus, puis laisse l'app faire la sienne.
 *
 *   java -Drobolectric.usePreinstrumentedJars=false -cp … fr.galnovex.motion.camera.DemarrageKt
 *        [hôte:port | port] [refuser]
 *
 * hôte:port passe le studio en extra « mac » ; sinon le Wi-Fi joué ici fait trouver le studio sur
 * 127.0.0.1:port (8765 par défaut). « refuser » refuse les autorisations. Sur l'entrée standard :
 * Commencer, Bloquer, Arrêter appuient sur ces boutons ; quitter sort.
 */
fun main(args: Array<String>) {
    // The sandbox loads its own copy of every class: the arguments cross over as a property.
    System.setProperty("demarrage", args.joinToString(" "))
    JUnitCore.runClasses(Demarrage::class.java).failures.forEach { println(it.trace) }
    exitProcess(0)
}

@RunWith(RobolectricTestRunner::class)
class Demarrage {
    @Test
    fun demarrer() {
        val args = System.getProperty("demarrage").orEmpty().split(" ").filter { it.isNotEmpty() }
        val mac = args.firstOrNull { ':' in it }
        val port = args.firstOrNull { it.all(Char::isDigit) }?.toInt() ?: 8765
        Hote.telephone()
        val activite = Hote.lancer(mac)
        println("Dossier des copies : ${activite.getExternalFilesDir(null) ?: activite.filesDir}")
        val commandes = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { commandes.add(it.trim()) } }
        var ecran = ""
        while (true) {
            Hote.autoriser(activite, "refuser" !in args)
            Hote.wifi(activite, port)
            Hote.tourner(100)
            val texte = Hote.ecran(activite)
            if (texte != ecran) println("────────\n$texte").also { ecran = texte }
            val commande = commandes.poll() ?: continue
            if (commande == "quitter") return
            if (!Hote.appuyer(activite, commande)) println("(boutons : Commencer, Bloquer, Arrêter ; ou quitter)")
        }
    }
}
