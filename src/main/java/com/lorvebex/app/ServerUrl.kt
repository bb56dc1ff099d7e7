package com.lorvebex.app

/**
 * Normaliza lo que escribe el usuario al host de su instancia.
 * Cada instancia se sirve en `<subdominio>.<DEFAULT_SUFFIX>`;
 * la app acepta el subdominio corto o la URL completa y devuelve
 * SIEMPRE el host completo.
 */
object ServerUrl {
    /** Sufijo de dominio de las instancias del producto. */
    private const val DEFAULT_SUFFIX = "fleetcloud.example"

    /**
     * Devuelve el host a partir de lo tipeado, o "" si es inválido.
     * Acepta subdominio plano o URL completa (con o sin https://).
     * Descarta esquema, path, puerto, mayusculas y puntos sobrantes de los extremos.
     */
    fun host(input: String): String {
        val cleaned = input.trim().lowercase()
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .substringBefore(':')   // quita puerto sin esperar esquema
            .trim('.')
        // Blank input returns "", which callers treat as invalid.
        if (cleaned.isEmpty()) return cleaned
        // Subdominio plano (sin punto) -> asumir el dominio del producto.
        return if ('.' !in cleaned) "$cleaned.$DEFAULT_SUFFIX" else cleaned
    }

    /** Origen HTTPS de la instancia (sin path). */
    fun baseUrl(host: String): String = "https://$host"

    /** Entrada de la app web de la instancia. */
    fun entryUrl(host: String): String = "https://$host/mobile-tools/?app=1"
}
