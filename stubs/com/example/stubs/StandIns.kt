// Starts every stand-in server in stubs/ (GoogleApisStub, OtaFeedStub) on free localhost ports and
// points the app at them through the base-URL settings (JVM system properties). The sign-in
// stand-in needs no start: its shadows are declared in robolectric.properties. Close to stop.
package com.example.stubs

import java.io.Closeable

class StandIns private constructor(val google: GoogleApisStub, val ota: OtaFeedStub) : Closeable {

    override fun close() {
        PROPERTIES.forEach { System.clearProperty(it) }
        google.close()
        ota.close()
    }

    companion object {
        private val PROPERTIES = listOf("spendles.sheets.baseUrl", "spendles.drive.baseUrl", "spendles.github.apiBaseUrl")

        fun start(): StandIns {
            val stands = StandIns(GoogleApisStub().apply { start() }, OtaFeedStub().apply { start() })
            System.setProperty("spendles.sheets.baseUrl", stands.google.baseUrl)
            System.setProperty("spendles.drive.baseUrl", stands.google.baseUrl)
            System.setProperty("spendles.github.apiBaseUrl", stands.ota.baseUrl)
            return stands
        }
    }
}
