// Stand-in for the mods panel server behind quanoroEvent.getResponse(); compiled for tests only.
package panel

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Answers a POST to /build/ with the latest version that it holds for the posted app_url, or NotFound.
 * It listens on 127.0.0.1:443 with the self-signed key pair that the build puts in the trust store file.
 */
class PanelServer(private val latestVersions: Map<String, String>) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/build/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val appUrl = Regex("\"app_url\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1)
            val answer = (latestVersions[appUrl] ?: "NotFound").toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
