/*
 * Stands in for the POS server, which can't be had here. It serves every route the app's
 * pos/data/PosApi.kt calls, under `/pos/v1/`, on this machine's loopback only, and does the work on
 * its own data: the seed file stubs/seed.json (cities, the support number, networks with categories
 * and card stock, accounts with their link requests, collections and ledger), then whatever the
 * requests do to it. Nothing is kept on disk: every start begins from the seed.
 *
 * Codes "sent by SMS" are written to standard error as `[pos-stub] SMS to <phone>: <code>` and kept
 * for lastCode(phone). Errors are HTTP codes with `{"detail": ...}` using the details the app maps
 * (core/net describeApiDetail); an early resend is 429 with `retry_after` and a Retry-After header.
 *
 * By hand: `java -cp <test class path> posstub.PosStubServerKt [port]` (0 or nothing = any free
 * port); it prints its base URL, which the app takes from `pos.server.url` / `POS_SERVER_URL`.
 */
package posstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class PosStubServer(private val port: Int = 0) {
    /** Seconds before a code for the same phone and purpose may be sent again. */
    @Volatile var resendWaitSeconds: Int = 30

    private val lock = Any()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${(server ?: error("not started")).address.port}"

    // ─── State ─────────────────────────────────────────────────────────────────

    private class Account(val phone: String, var password: String, var name: String, var cityId: String?, var location: String) {
        val devices = mutableSetOf<String>()
    }
    private class Network(val id: String, val name: String, val active: Boolean)
    private class Category(val id: String, val networkId: String, val name: String, val face: BigDecimal, val cost: BigDecimal) {
        val stock = ArrayDeque<Pair<String, String>>()
    }
    private class Link(val id: String, val phone: String, val networkId: String, var status: String, val at: Instant)
    private class Collect(
        val id: String, val phone: String, val networkId: String, val amount: BigDecimal,
        val pendingAmount: BigDecimal?, var status: String, val at: Instant,
    )
    private class Entry(
        val seq: Long, val phone: String, val networkId: String, val kind: String, val at: Instant,
        val face: BigDecimal? = null, val cost: BigDecimal? = null, val categoryName: String? = null, val amount: BigDecimal? = null,
    )
    private class Challenge(val id: String, val purpose: String, val phone: String, val code: String, val expires: Instant,
                            val androidId: String, val form: JsonObject?)
    private class Ticket(val purpose: String, val phone: String, val expires: Instant)

    private var support = ""
    private val cities = linkedMapOf<String, String>()
    private val accounts = mutableMapOf<String, Account>()
    private val networks = linkedMapOf<String, Network>()
    private val categories = mutableListOf<Category>()
    private val links = mutableListOf<Link>()
    private val collections = mutableListOf<Collect>()
    private val entries = mutableListOf<Entry>()
    private var nextSeq = 1L
    private val challenges = mutableMapOf<String, Challenge>()
    private val tickets = mutableMapOf<String, Ticket>()
    private val sessions = mutableMapOf<String, String>() // token -> phone
    private val lastSent = mutableMapOf<String, Instant>() // "purpose|phone" -> when a code went out
    private val lastCodes = mutableMapOf<String, String>()
    private val purchases = mutableMapOf<String, JsonObject>() // "phone|key" -> the reply

    private class Fail(val status: Int, val detail: String, val retryAfter: Long = 0) : Exception(detail)

    // ─── Life ──────────────────────────────────────────────────────────────────

    fun start(): PosStubServer {
        synchronized(lock) { if (networks.isEmpty()) load(readSeed()) }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "pos-stub").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/pos/v1/") { handle(it) }
        s.start()
        server = s; pool = p
        return this
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    /** The last code "sent by SMS" to [phone], or null when none was. */
    fun lastCode(phone: String): String? = synchronized(lock) { lastCodes[phone.trim()] }

    private fun readSeed(): String =
        PosStubServer::class.java.getResource("/seed.json")?.readText(Charsets.UTF_8)
            ?: File("stubs/seed.json").readText(Charsets.UTF_8)

    private fun load(text: String) {
        val seed = Json.parseToJsonElement(text).jsonObject
        val start = now()
        fun ago(o: JsonObject): Instant = start.minus(((o.num("hours_ago") ?: 0.0) * 60).toLong(), ChronoUnit.MINUTES)
        support = seed.str("support_whatsapp")
        seed.arr("cities").forEach { c -> cities[c.jsonObject.str("id")] = c.jsonObject.str("name") }
        seed.arr("networks").forEach { e ->
            val n = e.jsonObject
            val net = Network(n.str("id"), n.str("name"), n["active"]?.let { (it as JsonPrimitive).content == "true" } ?: true)
            networks[net.id] = net
            n.arr("categories").forEach { ce ->
                val c = ce.jsonObject
                val cat = Category(c.str("id"), net.id, c.str("name"), BigDecimal(c.str("face_amount")), BigDecimal(c.str("pos_cost")))
                // A card is "username:password", or one code that is both.
                c.arr("cards").forEach { card ->
                    val code = card.jsonPrimitive().content
                    cat.stock.addLast(code.substringBefore(':') to code.substringAfter(':'))
                }
                categories += cat
            }
        }
        seed.arr("accounts").forEach { e ->
            val a = e.jsonObject
            val acc = Account(a.str("phone"), a.str("password"), a.str("name"), a.str("city_id").ifBlank { null }, a.str("location"))
            a.arr("devices").forEach { acc.devices += it.jsonPrimitive().content }
            accounts[acc.phone] = acc
            a.arr("links").forEach { l ->
                val o = l.jsonObject
                links += Link(o.str("id"), acc.phone, o.str("network_id"), o.str("status"), ago(o))
            }
            a.arr("collections").forEach { c ->
                val o = c.jsonObject
                collections += Collect(o.str("id"), acc.phone, o.str("network_id"), BigDecimal(o.str("amount")),
                    o.str("pending_amount").ifBlank { null }?.let(::BigDecimal), "pending", ago(o))
            }
            // A ledger line is a sale of one card of `category_id`, or a collection of `collected`.
            a.arr("ledger").forEach { l ->
                val o = l.jsonObject
                val cat = categories.find { it.id == o.str("category_id") }
                entries += if (cat != null) sale(acc.phone, cat, ago(o))
                else Entry(nextSeq++, acc.phone, o.str("network_id"), "collection", ago(o), amount = BigDecimal(o.str("collected")))
            }
        }
    }

    // ─── HTTP ──────────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        var retryAfter = 0L
        val (status, body) = try {
            val override = ex.requestHeaders.getFirst("X-HTTP-Method-Override")
            val method = (if (ex.requestMethod.equals("POST", true) && override != null) override else ex.requestMethod).uppercase()
            val path = ex.requestURI.rawPath.removePrefix("/pos/v1/").trim('/').split('/')
                .map { URLDecoder.decode(it, Charsets.UTF_8) }
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
            }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: throw Fail(400, "invalid_body")
            val auth = ex.requestHeaders.getFirst("Authorization")?.trim()
            val bearer = auth?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
            200 to synchronized(lock) { route(method, path, query, json, bearer) }
        } catch (f: Fail) {
            retryAfter = f.retryAfter
            f.status to buildJsonObject {
                put("detail", f.detail)
                if (f.retryAfter > 0) put("retry_after", f.retryAfter)
            }
        } catch (e: Exception) {
            System.err.println("[pos-stub] ${ex.requestMethod} ${ex.requestURI}: $e")
            500 to buildJsonObject { put("detail", "server_error") }
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        if (retryAfter > 0) ex.responseHeaders.add("Retry-After", retryAfter.toString())
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(m: String, p: List<String>, q: Map<String, String>, b: JsonObject, bearer: String?): JsonElement {
        // Matches "METHOD a/{}/b" against the request; returns the `{}` parts, or null.
        fun at(pattern: String): List<String>? {
            val (pm, pp) = pattern.split(' ', limit = 2)
            val parts = pp.split('/')
            if (pm != m || parts.size != p.size) return null
            if (parts.indices.any { parts[it] != "{}" && parts[it] != p[it] }) return null
            return parts.indices.filter { parts[it] == "{}" }.map { p[it] }
        }
        val user by lazy { me(bearer) }
        at("GET support")?.let { return buildJsonObject { put("whatsapp", support) } }
        at("GET cities")?.let { return JsonArray(cities.map { (id, name) -> buildJsonObject { put("id", id); put("name", name) } }) }
        at("POST register")?.let { return register(b) }
        at("POST register/otp")?.let {
            val ch = take("register", b)
            if (accounts.containsKey(ch.phone)) throw Fail(409, "phone_taken")
            val f = ch.form!!
            val acc = Account(ch.phone, f.str("password"), f.str("name").trim(), f.str("city_id").ifBlank { null }, f.str("location").trim())
            if (ch.androidId.isNotBlank()) acc.devices += ch.androidId
            accounts[acc.phone] = acc
            return buildJsonObject { put("token", session(acc.phone)) }
        }
        at("POST register/otp/resend")?.let { return otpOut(resend("register", b), login = true) }
        at("POST login")?.let {
            val acc = accounts[b.str("phone").trim()]
            if (acc == null || acc.password != b.str("password")) throw Fail(401, "invalid_credentials")
            val device = b.str("android_id")
            if (device.isNotBlank() && device in acc.devices) return buildJsonObject { put("token", session(acc.phone)) }
            return otpOut(sendCode("login", acc.phone, device, null), login = true)
        }
        at("POST login/otp")?.let {
            val ch = take("login", b)
            val acc = accounts[ch.phone] ?: throw Fail(400, "otp_expired")
            if (ch.androidId.isNotBlank()) acc.devices += ch.androidId
            return buildJsonObject { put("token", session(acc.phone)) }
        }
        at("POST login/otp/resend")?.let { return otpOut(resend("login", b), login = true) }
        at("POST password/forgot")?.let {
            val acc = accounts[b.str("phone").trim()] ?: throw Fail(404, "not_found")
            return otpOut(sendCode("forgot", acc.phone, "", null), login = false)
        }
        at("POST password/forgot/resend")?.let { return otpOut(resend("forgot", b), login = false) }
        at("POST password/forgot/verify")?.let { return ticketOut("forgot", take("forgot", b).phone) }
        at("POST password/reset")?.let {
            setPassword("forgot", b, null, keep = null)
            return JsonObject(emptyMap())
        }
        at("GET links")?.let {
            return JsonArray(links.filter { it.phone == user.phone && it.status in setOf("pending", "accepted") }
                .sortedByDescending { it.at }.map { l ->
                    val n = networks.getValue(l.networkId)
                    buildJsonObject {
                        put("id", l.id); put("status", l.status); put("created_at", iso(l.at))
                        put("network_id", n.id); put("network_name", n.name); put("is_active", n.active)
                    }
                })
        }
        at("POST links/{}/{}")?.let { (id, verb) ->
            val l = links.find { it.id == id && it.phone == user.phone } ?: throw Fail(404, "not_found")
            l.status = decide(l.status, verb)
            return JsonObject(emptyMap())
        }
        at("GET networks/{}/categories")?.let { (id) ->
            val n = linked(user, id)
            return JsonArray(categories.filter { it.networkId == n.id }.map { c ->
                buildJsonObject {
                    put("id", c.id); put("name", c.name); put("face_amount", c.face.money()); put("pos_cost", c.cost.money())
                    put("available", c.stock.isNotEmpty())
                }
            })
        }
        at("POST networks/{}/purchase")?.let { (id) -> return purchase(user, linked(user, id), b) }
        at("GET networks/{}/sales")?.let { (id) -> return ledger(user, linked(user, id), q) }
        at("GET collections")?.let {
            return JsonArray(collections.filter { it.phone == user.phone && it.status == "pending" }
                .sortedByDescending { it.at }.map { c ->
                    buildJsonObject {
                        put("id", c.id); put("amount", c.amount.money()); put("pending_amount", c.pendingAmount?.money())
                        put("status", c.status); put("created_at", iso(c.at))
                        put("network_id", c.networkId); put("network_name", networks[c.networkId]?.name ?: "")
                    }
                })
        }
        at("POST collections/{}/{}")?.let { (id, verb) ->
            val c = collections.find { it.id == id && it.phone == user.phone } ?: throw Fail(404, "not_found")
            val was = c.status
            c.status = decide(was, verb)
            if (was == "pending" && c.status == "accepted") {
                entries += Entry(nextSeq++, c.phone, c.networkId, "collection", now(), amount = c.pendingAmount ?: c.amount)
            }
            return JsonObject(emptyMap())
        }
        at("GET me")?.let { return meOut(user) }
        at("PATCH me")?.let {
            val acc = user
            val (name, city, location) = listOf("name", "city_id", "location").map { b.opt(it) }
            if (name != null && name.isBlank()) throw Fail(400, "invalid_name")
            if (!city.isNullOrBlank() && city !in cities) throw Fail(400, "invalid_city")
            name?.let { acc.name = it.trim() }
            city?.let { acc.cityId = it.ifBlank { null } }
            location?.let { acc.location = it.trim() }
            return meOut(acc)
        }
        at("POST account/password/otp/send")?.let { return otpOut(sendCode("change", user.phone, "", null), login = false) }
        at("POST account/password/otp/verify")?.let {
            val ch = challenges[b.str("challenge")]
            if (ch == null || ch.phone != user.phone) throw Fail(400, "otp_expired")
            return ticketOut("change", take("change", b).phone)
        }
        at("POST account/password")?.let {
            setPassword("change", b, user.phone, keep = bearer)
            return JsonObject(emptyMap())
        }
        at("POST logout")?.let {
            me(bearer)
            sessions.remove(bearer)
            return JsonObject(emptyMap())
        }
        throw Fail(404, "not_found")
    }

    // ─── Accounts and codes ────────────────────────────────────────────────────

    private fun me(bearer: String?): Account =
        bearer?.let { sessions[it] }?.let { accounts[it] } ?: throw Fail(401, "not_authenticated")

    private fun session(phone: String): String = secret().also { sessions[it] = phone }

    private fun secret(): String = ByteArray(24).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun register(b: JsonObject): JsonObject {
        val phone = b.str("phone").trim()
        if (phone.isEmpty() || b.str("name").isBlank()) throw Fail(400, "invalid_body")
        if (b.str("password").length < 6) throw Fail(400, "invalid_password")
        if (accounts.containsKey(phone)) throw Fail(409, "phone_taken")
        val city = b.str("city_id")
        if (city.isNotBlank() && city !in cities) throw Fail(400, "invalid_city")
        return otpOut(sendCode("register", phone, b.str("android_id"), b), login = true)
    }

    /** "Sends" a code for [purpose] to [phone]; an earlier challenge for the same pair ends. */
    private fun sendCode(purpose: String, phone: String, androidId: String, form: JsonObject?): Challenge {
        val key = "$purpose|$phone"
        val t = now()
        lastSent[key]?.let { sent ->
            val waitMs = sent.plusSeconds(resendWaitSeconds.toLong()).toEpochMilli() - System.currentTimeMillis()
            if (waitMs > 0) throw Fail(429, "rate_limited", (waitMs + 999) / 1000)
        }
        challenges.values.removeIf { it.purpose == purpose && it.phone == phone }
        val code = (random.nextInt(900_000) + 100_000).toString()
        val ch = Challenge(secret(), purpose, phone, code, t.plus(CODE_MINUTES, ChronoUnit.MINUTES), androidId, form)
        challenges[ch.id] = ch
        lastSent[key] = Instant.now()
        lastCodes[phone] = code
        System.err.println("[pos-stub] SMS to $phone: $code ($purpose)")
        return ch
    }

    private fun live(purpose: String, id: String): Challenge =
        challenges[id]?.takeIf { it.purpose == purpose && it.expires.isAfter(now()) } ?: throw Fail(400, "otp_expired")

    private fun resend(purpose: String, b: JsonObject): Challenge =
        live(purpose, b.str("challenge")).let { sendCode(purpose, it.phone, it.androidId, it.form) }

    /** Checks the code of a live challenge and uses it up. */
    private fun take(purpose: String, b: JsonObject): Challenge {
        val ch = live(purpose, b.str("challenge"))
        if (b.str("otp").trim() != ch.code) throw Fail(400, "invalid_otp")
        challenges.remove(ch.id)
        return ch
    }

    private fun otpOut(ch: Challenge, login: Boolean) = buildJsonObject {
        if (login) { put("token", ""); put("otp_required", true) }
        put("challenge", ch.id); put("debug", false); put("resend_after", resendWaitSeconds)
    }

    private fun ticketOut(purpose: String, phone: String): JsonObject {
        val id = secret()
        tickets[id] = Ticket(purpose, phone, now().plus(CODE_MINUTES, ChronoUnit.MINUTES))
        return buildJsonObject { put("ticket", id) }
    }

    /** Sets a new password with a ticket and ends the account's sessions other than [keep]. */
    private fun setPassword(purpose: String, b: JsonObject, phone: String?, keep: String?) {
        val id = b.str("ticket")
        val t = tickets[id]?.takeIf { it.purpose == purpose && it.expires.isAfter(now()) && (phone == null || it.phone == phone) }
            ?: throw Fail(400, "otp_expired")
        val pw = b.str("new_password")
        if (pw.length < 6) throw Fail(400, "invalid_password")
        tickets.remove(id)
        val acc = accounts.getValue(t.phone)
        acc.password = pw
        sessions.entries.removeIf { it.value == acc.phone && it.key != keep }
    }

    private fun meOut(a: Account) = buildJsonObject {
        put("name", a.name); put("phone_number", a.phone)
        put("city", a.cityId?.let { cities[it] } ?: ""); put("city_id", a.cityId); put("location", a.location)
    }

    // ─── Networks, sales, collections ──────────────────────────────────────────

    /** The network [id] when the account has accepted its link request. */
    private fun linked(a: Account, id: String): Network {
        val n = networks[id] ?: throw Fail(404, "not_found")
        if (links.none { it.phone == a.phone && it.networkId == id && it.status == "accepted" }) throw Fail(403, "not_linked")
        return n
    }

    /** pending -> accepted/rejected once; the same decision again is a no-op. */
    private fun decide(status: String, verb: String): String {
        val to = when (verb) { "accept" -> "accepted"; "reject" -> "rejected"; else -> throw Fail(404, "not_found") }
        if (status != "pending" && status != to) throw Fail(409, "already_decided")
        return to
    }

    private fun sale(phone: String, c: Category, at: Instant) =
        Entry(nextSeq++, phone, c.networkId, "sale", at, face = c.face, cost = c.cost, categoryName = c.name)

    private fun purchase(a: Account, n: Network, b: JsonObject): JsonObject {
        val key = b.str("idempotency_key").let { if (it.isBlank()) null else "${a.phone}|$it" }
        key?.let { purchases[it] }?.let { return it }
        if (!n.active) throw Fail(409, "network_inactive")
        val c = categories.find { it.id == b.str("category_id") && it.networkId == n.id } ?: throw Fail(404, "not_found")
        val qty = (b["qty"] as? JsonPrimitive)?.intOrNull ?: 0
        if (qty !in 1..100) throw Fail(400, "invalid_qty")
        if (c.stock.size < qty) throw Fail(409, "out_of_stock")
        val t = now()
        val out = buildJsonObject {
            put("cards", buildJsonArray {
                repeat(qty) {
                    val (user, pass) = c.stock.removeFirst()
                    entries += sale(a.phone, c, t)
                    add(buildJsonObject {
                        put("username", user); put("password", pass)
                        put("face_amount", c.face.money()); put("pos_cost", c.cost.money()); put("category_name", c.name)
                    })
                }
            })
        }
        key?.let { purchases[it] = out }
        return out
    }

    /** Newest first; the cursor names the last entry of the page before. */
    private fun ledger(a: Account, n: Network, q: Map<String, String>): JsonObject {
        val mine = entries.filter { it.phone == a.phone && it.networkId == n.id }
            .sortedWith(compareByDescending<Entry> { it.at }.thenByDescending { it.seq })
        val limit = (q["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val from = q["cursor"]?.takeIf { it.isNotBlank() }?.let { cur ->
            val seq = runCatching { String(Base64.getUrlDecoder().decode(cur)).removePrefix("e").toLong() }.getOrNull()
            val i = mine.indexOfFirst { it.seq == seq }
            if (i < 0) throw Fail(400, "invalid_cursor")
            i + 1
        } ?: 0
        val page = mine.drop(from).take(limit)
        val more = from + page.size < mine.size
        val owed = mine.fold(BigDecimal.ZERO) { sum, e -> if (e.kind == "sale") sum + e.cost!! else sum - e.amount!! }
        return buildJsonObject {
            put("owed", owed.money())
            put("entries", JsonArray(page.map { e ->
                buildJsonObject {
                    put("id", "e${e.seq}"); put("kind", e.kind); put("created_at", iso(e.at))
                    put("face_amount", e.face?.money()); put("pos_cost", e.cost?.money())
                    put("category_name", e.categoryName); put("amount", e.amount?.money())
                }
            }))
            put("next_cursor", if (more) Base64.getUrlEncoder().withoutPadding().encodeToString("e${page.last().seq}".toByteArray()) else null)
        }
    }

    private companion object {
        const val CODE_MINUTES = 10L
        fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        fun iso(t: Instant): String = t.toString()
        fun BigDecimal.money(): String = setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
        fun JsonObject.str(k: String): String = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
        fun JsonObject.opt(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
        fun JsonObject.num(k: String): Double? = (this[k] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
        fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray) ?: emptyList()
        fun JsonElement.jsonPrimitive(): JsonPrimitive = this as JsonPrimitive
    }
}

/** Starts the stub on args[0] (0 or nothing = any free port), prints its base URL and keeps running. */
fun main(args: Array<String>) {
    val stub = PosStubServer(args.firstOrNull()?.toIntOrNull() ?: 0).start()
    println(stub.baseUrl)
    Thread.currentThread().join()
}
