/*
 * Starts the stand-ins in this folder once per JVM: the app's backend on the port of the links in
 * src/main/assets/app-config.json, and the public APIs on the HTTPS port.
 */
package com.apps.bisonvpn.stubs

import java.io.File

object Stubs {
    const val BACKEND_PORT = 8787
    const val HTTPS_PORT = 443

    lateinit var backend: BackendStub
    lateinit var publicApis: PublicApisStub

    @Synchronized
    fun start() {
        if (::backend.isInitialized) return
        val data = File("stubs/data")
        backend = BackendStub(BACKEND_PORT, data, File("target/stub-backend/posts.jsonl")).apply { start() }
        publicApis = PublicApisStub(HTTPS_PORT, data, File("target/stub-tls/server.p12")).apply { start() }
    }
}
