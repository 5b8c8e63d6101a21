/*
 * Sends the given value to a remote SOAP 1.1 service and returns the service's answer as text.
 * getKey runs three steps in a fixed order: it builds the request object, wraps it in an envelope,
 * then posts it over HTTP. The steps share only the fixed endpoint, namespace, method name and
 * SOAP action held in fields.
 */
package pl.p88.ewidencja.helpers

import java.io.IOException

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapPrimitive
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import org.xmlpull.v1.XmlPullParserException

class LicenseHelper {

    private val serviceUrl: String = "https://licenses.example/licmenadzer/licservice.asmx"
    private val serviceNamespace: String = "http://tempuri.org/"
    private val methodLicense = "GetFunctionActivationNumber"
    private val soapActionLicense = "http://tempuri.org/GetFunctionActivationNumber"

    @Throws(IOException::class, XmlPullParserException::class)
    fun getKey(value: String): String {
        val request = prepareRequest(value)
        val soapEnvelope = prepareSoapEnvelope(request)
        return sendRequest(soapEnvelope)
    }

    private fun prepareRequest(value: String): SoapObject {
        val request = SoapObject(serviceNamespace, methodLicense)
        request.addProperty("NumerLic", value)
        request.addProperty("NazwaMod", "YOUR_MODULE_ID")
        request.addProperty("NazwaFunkcji", "InwentAndro")
        return request
    }

    private fun prepareSoapEnvelope(request: SoapObject?): SoapSerializationEnvelope {
        val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope.setOutputSoapObject(request)
        // Set to true for compatibility with the encoding that .NET services use by default.
        soapEnvelope.dotNet = true
        return soapEnvelope
    }

    @Throws(IOException::class, XmlPullParserException::class)
    private fun sendRequest(soapEnvelope: SoapSerializationEnvelope): String {
        val httpTransport =
            HttpTransportSE(serviceUrl)
        // The call blocks on network I/O and can throw IOException or XmlPullParserException,
        // which getKey declares for Java callers.
        httpTransport.call(soapActionLicense, soapEnvelope)
        // The cast throws ClassCastException if the service answers with a complex object instead
        // of a single primitive value.
        val result = soapEnvelope.response as SoapPrimitive
        return result.toString()
    }
}
