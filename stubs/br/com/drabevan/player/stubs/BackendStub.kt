// Stand-in for the LUMI account backend (https://backend.example), which this machine cannot reach:
// accounts, sessions and devices, profiles, playlists, progress, metadata look-ups, TV pairing and
// Play purchase verification, all in memory. Google sign-in is a stand-in too: it reads the e-mail
// from the ID token's payload and asks nobody to verify it.
package br.com.drabevan.player.stubs

import br.com.drabevan.player.domain.Plan
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(port: Int = 0) : StubServer(port) {
    private class User(val id: String, val name: String, val email: String, val password: String?) {
        var plan = "free"
    }
    private class Device(val id: String, val userId: String, val name: String, val platform: String)
    private class Session(val userId: String, val deviceId: String)
    private class Profile(val id: String, val name: String, val isChild: Boolean)
    private class Playlist(val id: String, var name: String, var url: String, var pin: String?)

    private val ids = AtomicInteger()
    private val users = mutableListOf<User>()
    private val devices = mutableListOf<Device>()
    private val sessions = mutableMapOf<String, Session>()
    private val profiles = mutableMapOf<String, MutableList<Profile>>()
    private val playlists = mutableMapOf<String, MutableList<Playlist>>()
    private val progress = mutableMapOf<String, LinkedHashMap<String, JSONObject>>()
    private val pairs = mutableMapOf<String, String?>()
    private val paidPurchases = mutableSetOf<String>()
    private val metadata = JSONObject(stubFile("backend-metadata.json").readText())

    /** Only a test marks a purchase token as paid; every other token is refused. */
    fun markPaid(purchaseToken: String) = synchronized(this) { paidPurchases += purchaseToken }

    private fun id(prefix: String) = "$prefix${ids.incrementAndGet()}"
    private fun error(status: Int, code: String) = StubResponse(status, JSONObject().put("error", code).toString())
    private fun ok(json: Any = JSONObject()) = StubResponse(200, json.toString())

    override fun handle(request: StubRequest): StubResponse = synchronized(this) {
        val parts = request.path.trim('/').split('/')
        val body = if (request.body.isBlank()) JSONObject() else JSONObject(request.body)
        when {
            request.path == "/auth/register" -> register(body)
            request.path == "/auth/login" -> {
                val user = users.firstOrNull { it.email.equals(body.getString("email").trim(), true) }
                if (user?.password == null || user.password != body.getString("password")) error(401, "invalid_credentials")
                else signedIn(user, body.optJSONObject("device"))
            }
            request.path == "/auth/google" -> google(body)
            request.method == "POST" && request.path == "/pair" -> {
                val code = (100000 + (Math.random() * 900000).toInt()).toString()
                pairs[code] = null
                ok(JSONObject().put("code", code))
            }
            request.method == "GET" && parts[0] == "pair" && parts.size == 2 -> {
                if (parts[1] !in pairs) return error(404, "invalid_code")
                val token = pairs[parts[1]] ?: return ok()
                pairs.remove(parts[1])
                ok(sessionJson(users.first { it.id == sessions.getValue(token).userId }, token))
            }
            else -> {
                val session = request.bearer?.let { sessions[it] } ?: return error(401, "unauthorized")
                authorized(request, parts, body, users.first { it.id == session.userId })
            }
        }
    }

    private fun register(body: JSONObject): StubResponse {
        val email = body.getString("email").trim()
        val password = body.getString("password")
        if (!email.contains('@') || password.length < 6 || body.optString("name").isBlank()) return error(400, "invalid_input")
        if (users.any { it.email.equals(email, true) }) return error(409, "email_taken")
        return signedIn(newUser(body.getString("name").trim(), email, password), body.optJSONObject("device"))
    }

    private fun google(body: JSONObject): StubResponse {
        val payload = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(body.getString("idToken").split('.')[1])))
        }.getOrNull() ?: return error(401, "invalid_credentials")
        val email = payload.optString("email").takeIf { it.contains('@') } ?: return error(401, "invalid_credentials")
        val user = users.firstOrNull { it.email.equals(email, true) }
            ?: newUser(payload.optString("name").ifBlank { email.substringBefore('@') }, email, null)
        return signedIn(user, body.optJSONObject("device"))
    }

    private fun newUser(name: String, email: String, password: String?) = User(id("u"), name, email, password).also {
        users += it
        profiles[it.id] = mutableListOf(Profile(id("p"), name, false))
        playlists[it.id] = mutableListOf()
    }

    private fun signedIn(user: User, device: JSONObject?): StubResponse {
        val registered = Device(id("d"), user.id, device?.optString("name").orEmpty().ifBlank { "Android" },
            device?.optString("platform").orEmpty().ifBlank { "android" })
        devices += registered
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(user.id, registered.id)
        return ok(sessionJson(user, token))
    }

    private fun sessionJson(user: User, token: String) = JSONObject()
        .put("user", JSONObject().put("displayName", user.name).put("trialEndsAt", JSONObject.NULL))
        .put("session", JSONObject().put("token", token))

    private fun authorized(request: StubRequest, parts: List<String>, body: JSONObject, user: User): StubResponse {
        val method = request.method
        val userProfiles = profiles.getValue(user.id)
        val userLists = playlists.getValue(user.id)
        return when {
            parts == listOf("account") -> ok(JSONObject().put("plan", user.plan)
                .put("deviceLimit", if (user.plan == "free") Plan.FREE.deviceLimit else Plan.PRO.deviceLimit)
                .put("devices", JSONArray(devices.filter { it.userId == user.id }.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("platform", it.platform)
                })))
            parts[0] == "devices" && method == "DELETE" -> {
                if (!devices.removeIf { it.id == parts[1] && it.userId == user.id }) return error(404, "not_found")
                sessions.values.removeIf { it.deviceId == parts[1] }
                ok()
            }
            parts == listOf("profiles") && method == "GET" -> ok(JSONObject().put("profiles", JSONArray(userProfiles.map(::profileJson))))
            parts == listOf("profiles") && method == "POST" -> {
                val name = body.optString("name").trim().ifBlank { return error(400, "invalid_input") }
                ok(profileJson(Profile(id("p"), name, body.optBoolean("isChild")).also { userProfiles += it }))
            }
            parts[0] == "profiles" && parts.size == 2 && method == "DELETE" ->
                if (userProfiles.removeIf { it.id == parts[1] }) ok() else error(404, "not_found")
            parts[0] == "profiles" && parts.getOrNull(2) == "progress" -> {
                if (userProfiles.none { it.id == parts[1] }) return error(404, "not_found")
                val entries = progress.getOrPut(parts[1]) { LinkedHashMap() }
                when (method) {
                    "GET" -> ok(JSONObject().put("progress", JSONArray(entries.values.reversed())))
                    "PUT" -> {
                        val key = body.getString("contentKey")
                        entries.remove(key)
                        entries[key] = JSONObject().put("contentKey", key).put("title", body.optString("title"))
                            .put("positionMs", body.getLong("positionMs")).put("durationMs", body.getLong("durationMs"))
                            .put("posterUrl", body.opt("posterUrl") ?: JSONObject.NULL)
                        ok()
                    }
                    else -> {
                        val key = request.query["contentKey"]
                        if (key != null) entries.remove(key) else entries.clear()
                        ok()
                    }
                }
            }
            parts == listOf("playlists") && method == "GET" -> ok(JSONObject().put("playlists", JSONArray(userLists.map {
                JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("protected", it.pin != null)
            })))
            parts == listOf("playlists") && method == "POST" -> {
                val pin = body.optString("adultPin").ifBlank { null }
                if (body.optString("name").isBlank() || !body.optString("url").startsWith("http") ||
                    (pin != null && (pin.length !in 4..8 || !pin.all(Char::isDigit)))) return error(400, "invalid_input")
                userLists += Playlist(id("l"), body.getString("name").trim(), body.getString("url").trim(), pin)
                ok()
            }
            parts[0] == "playlists" && parts.size >= 2 -> {
                val list = userLists.firstOrNull { it.id == parts[1] } ?: return error(404, "not_found")
                when {
                    parts.getOrNull(2) == "unlock" -> if (list.pin == null || list.pin == body.optString("pin")) ok() else error(403, "invalid_pin")
                    method == "PUT" -> {
                        list.name = body.optString("name").ifBlank { list.name }
                        list.url = body.optString("url").ifBlank { list.url }
                        if (body.has("adultPin")) list.pin = body.getString("adultPin").ifBlank { null }
                        ok()
                    }
                    method == "DELETE" -> ok().also { userLists.remove(list) }
                    else -> error(404, "not_found")
                }
            }
            parts.size == 2 && parts[0] == "metadata" -> {
                val wanted = request.query["title"].orEmpty().trim()
                val entries = metadata.optJSONArray(parts[1]) ?: JSONArray()
                (0 until entries.length()).map { entries.getJSONObject(it) }
                    .firstOrNull { it.getString("title").equals(wanted, true) && it.getString("type") == request.query["type"] }
                    ?.let { ok(it) } ?: error(404, "not_found")
            }
            parts.size == 3 && parts[0] == "pair" && parts[2] == "claim" -> {
                if (parts[1] !in pairs || pairs[parts[1]] != null) return error(404, "invalid_code")
                val tv = Device(id("d"), user.id, "TV", "tv").also { devices += it }
                pairs[parts[1]] = UUID.randomUUID().toString().also { sessions[it] = Session(user.id, tv.id) }
                ok()
            }
            parts == listOf("billing", "google-play") -> {
                if (body.optString("purchaseToken") !in paidPurchases) return error(402, "purchase_not_verified")
                user.plan = "pro"
                ok()
            }
            else -> error(404, "not_found")
        }
    }

    private fun profileJson(p: Profile) = JSONObject().put("id", p.id).put("name", p.name).put("isChild", p.isChild)
}
