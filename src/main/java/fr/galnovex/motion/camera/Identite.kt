/*
 * Builds this phone's identity once, at construction: a display name, the model, the app version
 * ("?" if unreadable), and an id and key created on first run and saved in the "identite"
 * preferences so later instances reuse them. json() bundles all five values.
 */
package fr.galnovex.motion.camera

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

/** Identité de ce téléphone : nom lisible, modèle, version, identifiant et clé conservés dans les préférences. */
class Identite(contexte: Context) {
    /**
     * A null or blank device name falls back to the model.
     */
    val nom: String = Settings.Global.getString(contexte.contentResolver, Settings.Global.DEVICE_NAME)
        ?.takeIf { it.isNotBlank() } ?: Build.MODEL
    val modele: String = Build.MODEL
    private val version: String = runCatching { contexte.packageManager.getPackageInfo(contexte.packageName, 0).versionName }.getOrNull() ?: "?"
    val id: String
    val cle: String

    init {
        val prefs = contexte.getSharedPreferences("identite", Context.MODE_PRIVATE)
        id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        cle = prefs.getString("cle", null) ?: run {
            // 32 random bytes encode, URL-safe without padding or line breaks, to 43 characters.
            val octets = ByteArray(32)
            SecureRandom().nextBytes(octets)
            Base64.encodeToString(octets, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).also {
                prefs.edit().putString("cle", it).apply()
            }
        }
    }

    fun json(): JSONObject = JSONObject().put("id", id).put("cle", cle).put("nom", nom).put("modele", modele).put("version", version)
}
