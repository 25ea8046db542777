package fr.galnovex.motion.camera

import android.Manifest
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Samaria Motion Camera, version télécommande.
 *
 * Elle reçoit le Mac en paramètre si l'intent le donne ; sinon elle le cherche sur le Wi-Fi.
 * Elle s'y relie, et se laisse piloter. Un seul écran, 3 boutons.
 */
class MainActivity : ComponentActivity() {

    private lateinit var etat: TextView
    private lateinit var identite: Identite
    /**
     * Volatile because the liaison reads the session through a callback, which may run off the
     * main thread.
     */
    @Volatile private var session: Session? = null
    private var decouverte: Decouverte? = null
    private var liaison: Liaison? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        identite = Identite(this)

        val demarrer = Button(this).apply { text = "Commencer" }
        val bloquer = Button(this).apply { text = "Bloquer l'image" }
        val arreter = Button(this).apply { text = "Arrêter" }
        etat = TextView(this).apply { textSize = 15f }

        val boutons = LinearLayout(this).apply {
            addView(demarrer); addView(bloquer); addView(arreter)
        }
        val racine = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(boutons)
            addView(etat)
        }
        val ecran = ScrollView(this).apply { addView(racine) }
        setContentView(ecran)

        demarrer.setOnClickListener { lancer() }
        bloquer.setOnClickListener { session?.bloquer() }
        arreter.setOnClickListener { arreter() }

        // On démarre tout seul.
        lancer()
    }

    /**
     * Demande les autorisations (caméra et micro), puis cherche le Mac. Rien à faire si une
     * recherche ou une liaison est déjà en cours.
     */
    private fun lancer() {
        // Keeps Commencer from starting a second search or liaison while one is active.
        if (liaison != null || decouverte != null) return
        autorisations.launch(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
            )
        )
    }

    /**
     * Registered as a property initializer so it exists before the activity starts, which the
     * result API requires.
     */
    private val autorisations =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { reponses ->
            if (reponses.values.all { it }) chercherLeMac()
            else afficher("Autorise la caméra et le micro pour filmer, puis Commencer.")
        }

    /**
     * Le Mac vient en paramètre si l'intent le donne ; sinon on le cherche soi-même sur le
     * réseau local.
     */
    private fun chercherLeMac() {
        // A "mac" extra skips discovery entirely.
        intent.getStringExtra("mac")?.let {
            relier(it)
            return
        }
        afficher("Je cherche Samaria Motion sur le Wi-Fi…")
        val d = Decouverte(this) { _, adresse ->
            runOnUiThread {
                // Cleared before relier, so the 10 s check no longer matches this search and stays
                // silent.
                decouverte = null
                relier(adresse)
            }
        }
        decouverte = d
        d.demarrer()

        // Identity check: if the search ended or was replaced, the reminder is not shown.
        etat.postDelayed({
            // Toujours la même recherche au bout de 10 s : on le dit, sans l'arrêter.
            if (decouverte === d) afficher(
                "Toujours rien. Ouvre Samaria Motion sur le Mac, et mets le " +
                    "téléphone sur le même Wi-Fi que le Mac.")
        }, 10_000L)
    }

    /**
     * On s'y relie, et on attend. On ne démarre la caméra que si le Mac le demande.
     */
    private fun relier(mac: String) {
        // Falls back to internal storage when external storage is unavailable.
        val dossier = getExternalFilesDir(null) ?: filesDir
        liaison = Liaison(
            mac,
            identite,
            dossier,
            { msg -> runOnUiThread { afficher(msg) } },
            { voulu -> runOnUiThread { if (voulu) allumer(mac) else eteindre() } },
            { session },
            {
                // Liaison perdue : on repart chercher le Mac.
                runOnUiThread { liaison = null; chercherLeMac() }
            },
        ).also { it.demarrer() }
    }

    private fun allumer(mac: String) {
        // The camera starts only while a liaison exists, and never twice.
        if (session != null || liaison == null) return
        session = Session(this, this, mac, identite.cle, { msg ->
            runOnUiThread { afficher(msg) }
        }).also { it.demarrer() }
    }

    private fun eteindre() {
        session?.arreter()
        session = null
    }

    /**
     * On coupe tout : la recherche, la liaison et la session.
     */
    private fun arreter() {
        decouverte?.arreter()
        // Fields are cleared so that Commencer can start everything again.
        decouverte = null
        liaison?.arreter()
        liaison = null
        eteindre()
        afficher("Arrêté. Les copies sont dans Android/data/fr.galnovex.motion.camera.essai/files.")
    }

    private fun afficher(msg: String) {
        etat.text = msg
    }

    override fun onDestroy() {
        decouverte?.arreter()
        liaison?.arreter()
        eteindre()
        super.onDestroy()
    }
}
