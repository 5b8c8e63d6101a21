// Stand-in for ksoap2 (served by no registry reached here): only what LicenseHelper calls.
package org.ksoap2.transport

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/** Posts a SOAP 1.1 envelope over HTTP(S) and parses the reply into envelope.bodyIn. */
class HttpTransportSE(private val url: String) {

    @Throws(IOException::class, XmlPullParserException::class)
    fun call(soapAction: String, envelope: SoapSerializationEnvelope) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // Sends no User-Agent or gzip Accept-Encoding header, both of which ksoap2's transport
        // adds.
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8")
        connection.setRequestProperty("SOAPAction", "\"$soapAction\"")
        connection.outputStream.use { it.write(envelope.writeBody().toByteArray()) }
        // A fault comes with status 500 and is still a SOAP reply.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            ?: throw IOException("HTTP ${connection.responseCode}")
        val parser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser()
        stream.use {
            parser.setInput(it, null)
            envelope.bodyIn = parseBody(parser)
        }
    }

    /** Reads the first element inside soap:Body: a fault, or the reply with its values. */
    private fun parseBody(parser: XmlPullParser): Any {
        while (!(parser.next() == XmlPullParser.START_TAG && parser.name == "Body" && parser.namespace == SoapEnvelope.ENV)) {
            if (parser.eventType == XmlPullParser.END_DOCUMENT) throw XmlPullParserException("no SOAP body")
        }
        parser.nextTag()
        val reply = SoapObject(parser.namespace, parser.name)
        val fault = parser.name == "Fault"
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            val name = parser.name
            // Only flat text values are read. Unlike ksoap2, a nested element in the reply makes
            // nextText throw XmlPullParserException instead of becoming a nested SoapObject.
            reply.addProperty(name, SoapPrimitive(parser.namespace, name, parser.nextText()))
        }
        if (fault) return IOException(reply.properties.joinToString { "${it.first}: ${it.second}" })
        return reply
    }
}
