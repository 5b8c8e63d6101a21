// Stand-in for the licence service at the URL in LicenseHelper (can't be had here): an HTTPS SOAP 1.1
// server on 127.0.0.1 that always refuses. Runs reach it by JVM settings alone (see pom.xml): the
// hosts file target/hosts maps the service's host name to 127.0.0.1, and target/licence.p12, made by
// keytool in build-res.sh, is its key store and their trust store.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class LicenceServer(port: Int = 443) : Closeable {
    /** The licence numbers asked about, in order. */
    val asked: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/licence.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        createContext("/licmenadzer/licservice.asmx") { exchange ->
            val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val field = { name: String -> Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>([^<]*)</").find(request)?.groupValues?.get(1) }
            val number = field("NumerLic")
            val call = field("NazwaMod") != null && field("NazwaFunkcji") != null &&
                exchange.requestHeaders.getFirst("SOAPAction")?.contains("GetFunctionActivationNumber") == true
            val body = if (number != null && call) {
                asked.add(number)
                "<GetFunctionActivationNumberResponse xmlns=\"http://tempuri.org/\"><GetFunctionActivationNumberResult>" +
                    "ERR: licencja $number nie jest aktywna</GetFunctionActivationNumberResult></GetFunctionActivationNumberResponse>"
            } else {
                "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Nieznane wywołanie</faultstring></soap:Fault>"
            }
            val reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>$body</soap:Body></soap:Envelope>").toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
            exchange.sendResponseHeaders(if (number != null && call) 200 else 500, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }

    override fun close() = server.stop(0)
}
