/*
 * Finds a DNS-SD service of type TYPE on the local network through NsdManager and reports its name
 * and "host:port" to the callback. demarrer starts the search and sets the active flag. Each found
 * service is resolved. The first resolution that succeeds while the flag is still set stops the
 * search and calls trouve.
 */
package fr.galnovex.motion.camera

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.net.Inet4Address

/** Cherche sur le réseau local un service de type [TYPE] et en renvoie le nom et l'adresse. */
internal class Decouverte(context: Context, private val trouve: (nom: String, hote: String) -> Unit) {
    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    private val ecoute = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(type: String) {}
        override fun onDiscoveryStopped(type: String) {}
        override fun onStartDiscoveryFailed(type: String, code: Int) {}
        override fun onStopDiscoveryFailed(type: String, code: Int) {}

        override fun onServiceFound(service: NsdServiceInfo) {
            // Services found after arreter are ignored.
            if (!active) return
            resoudre(service)
        }

        override fun onServiceLost(service: NsdServiceInfo) {}
    }

    @Volatile
    private var active = false

    fun demarrer() {
        if (active) return
        active = true
        nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, ecoute)
    }

    fun arreter() {
        if (!active) return
        active = false
        // Errors from stopping are swallowed, so arreter can be called at any time after demarrer.
        runCatching { nsd.stopServiceDiscovery(ecoute) }
    }

    private fun resoudre(service: NsdServiceInfo) {
        nsd.resolveService(service, object : NsdManager.ResolveListener {
            override fun onResolveFailed(s: NsdServiceInfo, code: Int) {}
            override fun onServiceResolved(s: NsdServiceInfo) {
                // Les adresses disponibles dépendent de la version d'Android ; IPv4 de préférence.
                val hote = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Falls back to an address of any family when there is no IPv4 one; if there
                    // is no address at all, the elvis return drops the result.
                    s.hostAddresses.firstOrNull { it is Inet4Address } ?: s.hostAddresses.firstOrNull()
                } else {
                    @Suppress("DEPRECATION")
                    s.host
                } ?: return
                // Several resolutions may run at once; one that finishes after discovery has
                // stopped is dropped.
                if (!active) return
                arreter()
                val texte = if (hote is Inet4Address) hote.hostAddress else "[${hote.hostAddress}]"
                trouve(s.serviceName, "$texte:${s.port}")
            }
        })
    }

    companion object {
        const val TYPE = "_samaria-motion._tcp."
    }
}
