// Stand-in del servidor de una instancia (https://<sub>.fleetcloud.example), que aquí no
// existe: un HttpsServer del JDK en 127.0.0.1:443. Usa el certificado que keytool crea en la
// build (el trust store de los tests) y stubs/hosts apunta demo.fleetcloud.example aquí.
package com.lorvebex.app

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class InstanceServer : AutoCloseable {
    /** "MÉTODO /ruta" de cada petición recibida. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, pass)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        // Las demás rutas responden 404, como hace el JDK.
        server.createContext("/mobile-tools/") { ex ->
            requests.add(ex.requestMethod + " " + ex.requestURI.path)
            val page = "<html><body>mobile-tools</body></html>".toByteArray()
            ex.sendResponseHeaders(200, page.size.toLong())
            ex.responseBody.use { it.write(page) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
