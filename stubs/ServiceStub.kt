// Stand-in for the service's notifications feed.
import com.sun.net.httpserver.*
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.*
import org.conscrypt.Conscrypt
import org.json.*

object ServiceStub {
    /** Events by known PHPSESSID; null: a body without "events". */
    val sessions = HashMap<String, List<Map<String, String>>?>()

    var failWith: Int? = null

    init {
        val password = "stubpass".toCharArray()
        val keys = KeyManagerFactory.getInstance("PKIX")
        keys.init(KeyStore.getInstance(File("target/service.p12"), password), password)
        val tls = SSLContext.getInstance("TLS", Conscrypt.newProvider())
        tls.init(keys.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/api/notifications.php") { exchange ->
            val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty()
            val session = cookie.substringAfter("PHPSESSID=", "").substringBefore(";")
            val code = if (session in sessions) failWith ?: 200 else 401
            val feed = sessions[session]?.let { JSONObject().put("events", JSONArray(it)) } ?: JSONObject()
            exchange.sendResponseHeaders(code, 0)
            exchange.responseBody.use { if (code == 200) it.write(feed.toString().toByteArray()) }
        }
        server.start()
    }
}
