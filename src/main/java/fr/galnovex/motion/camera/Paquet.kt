package fr.galnovex.motion.camera

/**
 * Un paquet encodé, avec sa piste, ses drapeaux et son horodatage en microsecondes.
 */
class Paquet(
    val piste: Int,
    val cle: Boolean,
    val config: Boolean,
    val ptsUs: Long,
    val donnees: ByteArray,
) {
    /** Numéro du paquet, posé après sa création. */
    var numero: Int = 0

    /**
     * piste holds VIDEO or SON; numero reads 0 until it is assigned after creation.
     */
    companion object {
        /** Valeurs du champ `piste`. */
        const val VIDEO = 0
        const val SON = 1
    }
}
