/*
 * Stand-in for the networking library that the screens call under short names (no registry here
 * serves it): a POST request built by a_2.b(url), sent with HttpURLConnection on a background
 * thread, answered on the main thread.
 * Setting: when the system property "aeps.gateway" (e.g. http://127.0.0.1:18080) is set, the
 * request goes to that base instead of the URL's scheme and host, keeping path and query.
 */
package c.b

import android.os.Handler
import android.os.Looper
import c.b.c.e_2
import c.b.g.p
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class a_2 private constructor(private val url: String) {
    private var body = ""
    private val params = LinkedHashMap<String, String>()
    private var contentType: String? = null

    /** Priority; requests run one after another, so it changes nothing here. */
    fun y(priority: e_2): a_2 = this

    /** String body, sent when no body parameter is given. */
    fun s(body: String): a_2 {
        this.body = body
        return this
    }

    /** Body parameter, sent form-encoded. */
    fun t(name: String, value: String): a_2 {
        params[name] = value
        return this
    }

    /** Content type of the body. */
    fun w(contentType: String): a_2 {
        this.contentType = contentType
        return this
    }

    /** Builds the request. */
    fun v(): a_2 = this

    /** Sends the request; listener.b gets a 2xx body, listener.a any other reply or failure. */
    fun p(listener: p) {
        worker.execute {
            val answer: () -> Unit = try {
                val connection = URL(target()).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                val form = params.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                val defaultType = if (params.isEmpty()) "text/plain" else "application/x-www-form-urlencoded"
                connection.setRequestProperty("Content-Type", contentType ?: defaultType)
                connection.outputStream.use { it.write((if (params.isEmpty()) body else form).toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val reply = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                if (code in 200..299) {
                    { listener.b(reply) }
                } else {
                    { listener.a(c.b.e.a_2(code, "responseFromServerError: $reply")) }
                }
            } catch (e: IOException) {
                { listener.a(c.b.e.a_2(0, "connectionError: $e")) }
            }
            Handler(Looper.getMainLooper()).post(answer)
        }
    }

    private fun target(): String {
        val base = System.getProperty("aeps.gateway") ?: return url
        val parsed = URL(url)
        return base.trimEnd('/') + parsed.file
    }

    companion object {
        private val worker = Executors.newSingleThreadExecutor { Thread(it, "network").apply { isDaemon = true } }

        fun b(url: String): a_2 = a_2(url)
    }
}
