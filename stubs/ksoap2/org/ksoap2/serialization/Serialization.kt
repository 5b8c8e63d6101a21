// Stand-in for ksoap2 (served by no registry reached here): only what LicenseHelper calls.
package org.ksoap2.serialization

import java.io.IOException
import org.ksoap2.SoapEnvelope

/** A call (or a reply element): its namespace, name and properties in order. */
class SoapObject(val namespace: String, val name: String) {
    val properties = ArrayList<Pair<String, Any?>>()

    fun addProperty(name: String, value: Any?): SoapObject {
        properties.add(name to value)
        return this
    }
}

/** A simple value of a reply; toString gives its text. */
class SoapPrimitive(val namespace: String?, val name: String, val value: String) {
    override fun toString() = value
}

/**
 * Writes the outgoing SoapObject as a SOAP body and holds the reply's body. With dotNet the
 * properties are written in the call's namespace, as an ASP.NET service reads them.
 */
class SoapSerializationEnvelope(version: Int) : SoapEnvelope(version) {
    var dotNet = false
    var bodyOut: SoapObject? = null
    var bodyIn: Any? = null

    fun setOutputSoapObject(request: SoapObject?) {
        bodyOut = request
    }

    /** The first value inside the reply's element; a SOAP fault is thrown as an IOException. */
    val response: Any?
        get() {
            val body = bodyIn
            if (body is IOException) throw body
            // A fault is thrown as a plain IOException instead of ksoap2's SoapFault, which is
            // itself an IOException, so catching IOException still works.
            return (body as SoapObject?)?.properties?.firstOrNull()?.second
        }

    /**
     * Values get no xsi type attributes, which ksoap2 writes unless implicitTypes is set.
     */
    fun writeBody(): String {
        val call = bodyOut!!
        val text = { v: Any? -> v.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") }
        val props = call.properties.joinToString("") { (k, v) ->
            if (dotNet) "<$k>${text(v)}</$k>" else "<$k xmlns=\"\">${text(v)}</$k>"
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"$ENV\"><soap:Body>" +
            "<${call.name} xmlns=\"${call.namespace}\">$props</${call.name}></soap:Body></soap:Envelope>"
    }
}
