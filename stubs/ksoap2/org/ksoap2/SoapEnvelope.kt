// Stand-in for ksoap2 (served by no registry reached here): only what LicenseHelper calls.
package org.ksoap2

/** A SOAP envelope; VER11 names SOAP 1.1, the only version this stand-in writes. */
open class SoapEnvelope(val version: Int) {
    companion object {
        const val VER11 = 110
        /**
         * ksoap2 also defines SOAP 1.2 and encoding namespace constants; only the 1.1 envelope is
         * here.
         */
        const val ENV = "http://schemas.xmlsoap.org/soap/envelope/"
    }
}
