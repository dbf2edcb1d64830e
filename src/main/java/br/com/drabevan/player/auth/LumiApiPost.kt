/*
 * Sends a JSON body by POST to a path on the backend and builds a LumiSession from the reply's
 * user and session objects. A status outside 200..299 throws through error(), with the message
 * taken from errorMessage applied to the body's "error" field. The connection is disconnected
 * whether the call succeeds or throws.
 */
package br.com.drabevan.player.auth

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun LumiApi.post(path: String, body: JSONObject): LumiSession = withContext(Dispatchers.IO) {
    val c = (URL("$backend$path").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 12000
        readTimeout = 15000
        setRequestProperty("Content-Type", "application/json")
        doOutput = true
    }
    try {
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val status = c.responseCode
        val text = (if (status in 200..299) c.inputStream else c.errorStream)
            .bufferedReader()
            .use { reader -> reader.readText() }
        // An error body that is not JSON throws a JSONException here, before the status check.
        val json = JSONObject(text)
        if (status !in 200..299) error(errorMessage(json.optString("error")))
        val user = json.getJSONObject("user")
        val session = json.getJSONObject("session")
        return@withContext LumiSession(
            token = session.getString("token"),
            displayName = user.getString("displayName"),
            trialEndsAt = user.optString("trialEndsAt").takeIf { it.isNotBlank() && it != "null" },
        )
    } finally { c.disconnect() }
}
