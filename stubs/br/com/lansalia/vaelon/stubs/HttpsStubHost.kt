// The HTTPS host mechanism of the stand-in servers (the VÆLON API and its sign-in service, the
// update site), used by the start command and the tests: one self-signed certificate naming every
// stand-in host, trusted as the JVM's default, and one HttpsServer per address on port 443. The
// names reach these addresses through stubs/hosts (JVM option -Djdk.net.hosts.file=stubs/hosts).
package br.com.lansalia.vaelon.stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.conscrypt.Conscrypt

object HttpsStubHost {
    const val UPDATE_SITE_ADDRESS = "127.0.0.1"
    const val API_ADDRESS = "127.0.0.2"

    /** Must match stubs/hosts. */
    private val hosts = mapOf(
        "appupdates.example" to UPDATE_SITE_ADDRESS,
        "www.appupdates.example" to UPDATE_SITE_ADDRESS,
        "api.vaelon.example" to API_ADDRESS,
        "auth.vaelon.example" to API_ADDRESS
    )
    private val servers = HashMap<String, HttpsServer>()
    private val sslContext: SSLContext by lazy { trustedContext() }

    /**
     * Serves each handler under its path prefix at https://[address]:443 and makes the JVM trust
     * the certificate. The server starts once per JVM; a later call replaces the handlers it names.
     */
    fun serve(address: String, handlers: Map<String, HttpHandler>) {
        // Robolectric loads this class again in each sandbox: the system class loader's copy is the
        // one that owns the servers.
        val owner = runCatching {
            ClassLoader.getSystemClassLoader().loadClass(javaClass.name).getField("INSTANCE").get(null)
        }.getOrDefault(this)
        if (owner !== this) {
            owner.javaClass.getMethod("serve", String::class.java, Map::class.java).invoke(owner, address, handlers)
            return
        }
        synchronized(this) {
            hosts.forEach { (name, expected) ->
                val resolved = runCatching { InetAddress.getByName(name).hostAddress }.getOrNull()
                check(resolved == expected) {
                    "$name resolves to $resolved, not $expected: start the JVM with -Djdk.net.hosts.file=stubs/hosts"
                }
            }
            val server = servers.getOrPut(address) {
                HttpsServer.create(InetSocketAddress(address, 443), 0).also { server ->
                    server.httpsConfigurator = HttpsConfigurator(sslContext)
                    server.executor = Executors.newCachedThreadPool { task -> thread(start = false, isDaemon = true) { task.run() } }
                    // The dispatcher thread inherits daemon status from the thread that starts it,
                    // so the server never keeps the JVM alive.
                    thread(isDaemon = true) { server.start() }.join()
                }
            }
            handlers.forEach { (path, handler) ->
                runCatching { server.removeContext(path) }
                server.createContext(path, handler)
            }
        }
    }

    private fun trustedContext(): SSLContext {
        val password = "stand-in"
        val keyStoreFile = Files.createTempDirectory("https-stub").resolve("stub.p12")
        val keyStore = keytoolKeyStore(
            keyStoreFile, "stub", password,
            "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
            "-dname", "CN=VAELON stand-ins",
            "-ext", "SAN=" + hosts.keys.joinToString(",") { "dns:$it" }
        )
        // Providers named: Robolectric puts Conscrypt first, whose EC parameters make the JDK's own TLS
        // fail to initialise (ECFieldF2m), so TLS itself is Conscrypt's, with or without Robolectric.
        val trustStore = KeyStore.getInstance("PKCS12", "SUN")
        trustStore.load(null, null)
        trustStore.setCertificateEntry("stub", keyStore.getCertificate("stub"))
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        keys.init(keyStore, password.toCharArray())
        val trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE")
        trust.init(trustStore)
        return SSLContext.getInstance("TLS", Conscrypt.newProvider()).also { context ->
            context.init(keys.keyManagers, trust.trustManagers, null)
            SSLContext.setDefault(context)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        }
    }
}

/** Runs a tool of the JDK or of the machine; fails with what it printed. */
internal fun runTool(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command.first()} failed: $output" }
}

/** A key pair that the JDK's keytool makes into a new PKCS12 store [file], loaded. */
internal fun keytoolKeyStore(file: Path, alias: String, password: String, vararg options: String): KeyStore {
    runTool(
        Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", alias, *options,
        "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", password, "-keypass", password
    )
    return KeyStore.getInstance("PKCS12", "SUN").apply {
        Files.newInputStream(file).use { load(it, password.toCharArray()) }
    }
}
