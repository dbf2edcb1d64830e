/*
 * Makes a general JSON call to the backend with any HTTP method, an optional bearer token and an
 * optional JSON body, and returns the parsed reply. A status outside 200..299 throws through
 * error(), using the "error" field when the body parses and an empty string when it does not. A
 * blank 2xx body becomes an empty JSONObject.
 */
package br.com.drabevan.player.auth

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun LumiApi.request(
    path: String,
    method: String,
    token: String? = null,
    body: JSONObject? = null,
): JSONObject = withContext(Dispatchers.IO) {
    val c = (URL("$backend$path").openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 12000
        readTimeout = 20000
        setRequestProperty("Accept", "application/json")
        if (token != null) setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            setRequestProperty("Content-Type", "application/json")
            doOutput = true
        }
    }
    try {
        // The body has to be written before responseCode is read, because reading the status sends
        // the request.
        if (body != null) c.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = c.responseCode
        val text = (if (status in 200..299) c.inputStream else c.errorStream)
            .bufferedReader()
            .use { reader -> reader.readText() }
        if (status !in 200..299)
            error(errorMessage(runCatching { JSONObject(text).optString("error") }.getOrDefault("")))
        return@withContext if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally { c.disconnect() }
}
