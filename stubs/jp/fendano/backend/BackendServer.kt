// Stand-in for the app's own REST backend (the v1 endpoints of GitHubService): an in-memory HTTP server on 127.0.0.1.
package jp.fendano.backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors

/**
 * Accounts are keyed by the ID token sent verbatim in Authorization; the Firebase stand-in's
 * contract is token = "idtoken-" + uid. Start with BackendServer.start(seed), stop with stop().
 */
class BackendServer private constructor(private val seed: Seed) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor = Executors.newCachedThreadPool()
    private val lock = Any()
    private val userMap = LinkedHashMap<String, UserAccount>()
    private val castMap = LinkedHashMap<String, CastAccount>()
    private val liveList = mutableListOf<LiveRecord>()
    private val liveLogList = mutableListOf<Map<String, String>>()
    private val networkLogList = mutableListOf<Map<String, String>>()
    private val sdkLogList = mutableListOf<SdkLog>()
    private val uploadList = mutableListOf<Upload>()
    private var lastId = 0

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    // Snapshots for tests: user accounts and casts by ID token, lives, logs and uploads.
    val accounts: Map<String, UserAccount> get() = synchronized(lock) { LinkedHashMap(userMap) }
    val casts: Map<String, CastAccount> get() = synchronized(lock) { LinkedHashMap(castMap) }
    val lives: List<LiveRecord> get() = synchronized(lock) { liveList.toList() }
    val liveLogs: List<Map<String, String>> get() = synchronized(lock) { liveLogList.toList() }
    val networkLogs: List<Map<String, String>> get() = synchronized(lock) { networkLogList.toList() }
    val sdkLogs: List<SdkLog> get() = synchronized(lock) { sdkLogList.toList() }
    val uploads: List<Upload> get() = synchronized(lock) { uploadList.toList() }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun open(): BackendServer {
        seed.users.forEach { userMap[tokenOf(it.uid)] = it.copy() }
        seed.casts.forEach { castMap[tokenOf(it.uid)] = it.copy() }
        seed.lives.forEach { liveList += it.copy(id = it.id.ifEmpty { nextId() }) }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    private class Reply(val status: Int, val body: Any?)

    private class Part(val name: String, val fileName: String?, val bytes: ByteArray)

    private class Request(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path = ex.requestURI.path.trimStart('/').removePrefix("v1/").split("/")
        val query = parseForm(ex.requestURI.rawQuery)
        val headers = ex.requestHeaders
        val raw = ex.requestBody.readBytes()
        private val type = headers.getFirst("Content-Type") ?: ""
        val form = if (type.startsWith("application/x-www-form-urlencoded")) parseForm(String(raw, Charsets.UTF_8)) else emptyMap()
        val parts = if (type.startsWith("multipart/")) parseMultipart(type, raw) else emptyList()
        val token: String? get() = headers.getFirst("Authorization")
        fun header(name: String): String? = headers.getFirst(name)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val request = Request(ex)
            synchronized(lock) { route(request) }
        } catch (e: Exception) {
            Reply(500, mapOf("error" to e.toString()))
        }
        val bytes = reply.body as? ByteArray ?: reply.body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", if (reply.body is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.close()
    }

    private fun route(r: Request): Reply {
        val p = r.path
        val get = r.method == "GET"
        val post = r.method == "POST"
        return when {
            post && p == listOf("user", "register") -> registerUser(r)
            post && p == listOf("cast", "register") -> registerCast(r)
            get && p == listOf("user", "info") -> userInfo(r)
            get && p == listOf("cast", "info") -> castInfo(r)
            post && p == listOf("cast", "update") -> updateCast(r)
            get && p == listOf("user", "checkemailexist") -> checkEmail(r.query["email"])
            get && p == listOf("genre") -> genres(r.query["app_type"])
            get && p == listOf("organization", "check") -> organization(r.query["id"])
            post && p == listOf("user", "upload") -> upload(r)
            post && p == listOf("talk", "cast") -> createLive(r)
            get && p == listOf("talk", "mine") -> mine(r)
            get && p == listOf("talk", "castown") -> castByToken(r)?.let { castLives(it.uid, r.query["status"]) } ?: unauthorized()
            get && p.size == 3 && p[0] == "talk" && p[1] == "cast" ->
                if (userByToken(r) != null || castByToken(r) != null) castLives(p[2], r.query["status"]) else unauthorized()
            get && p.size == 3 && p[0] == "talk" && p[1] == "video" -> liveDetail(r, p[2])
            r.method == "DELETE" && p.size == 2 && p[0] == "talk" -> deleteLive(r, p[1])
            get && p.size == 3 && p[0] == "student" && p[1] == "id" ->
                seed.students.find { it.userId == p[2] && it.liveId == r.query["live_id"] }
                    ?.let { Reply(200, mapOf("id" to it.id)) } ?: notFound("受講者が見つかりません。")
            get && p.size == 2 && p[0] == "student" -> studentInfo(p[1].toIntOrNull())
            post && p == listOf("livelog", "android") -> { liveLogList += r.form; Reply(200, null) }
            post && p == listOf("livelog", "network") -> { networkLogList += r.form; Reply(200, null) }
            post && p == listOf("livelog", "agoraios") -> sdkLog(r)
            get && p.size == 2 && p[0] == "images" ->
                uploadList.lastOrNull { it.name == p[1] }?.let { Reply(200, it.bytes) }
                    ?: if (p[1] == DEFAULT_IMAGE) Reply(200, defaultImageBytes) else notFound("画像が見つかりません。")
            else -> notFound("Not Found")
        }
    }

    // --- accounts

    private fun userByToken(r: Request) = r.token?.let { userMap[it] }
    private fun castByToken(r: Request) = r.token?.let { castMap[it] }
    private fun userByUid(uid: String?) = userMap.values.find { it.uid == uid }
    private fun castByUid(uid: String?) = castMap.values.find { it.uid == uid }

    /** The uid the request proves: the Uid header (or the token's own) when the token matches it. */
    private fun verifiedUid(r: Request): String? {
        // Firebase Auth ID tokens are signed JWTs. Here a token proves a uid only by equalling
        // "idtoken-" plus that uid, and there is no signature to check.
        val token = r.token ?: return null
        val uid = r.header("Uid") ?: token.removePrefix(TOKEN_PREFIX)
        return uid.takeIf { token == tokenOf(it) }
    }

    private fun registerUser(r: Request): Reply {
        val uid = verifiedUid(r) ?: return Reply(200, mapOf("error" to AUTH_ERROR))
        seed.refusedUsers[uid]?.let { return Reply(200, mapOf("error" to it)) }
        val user = userMap.getOrPut(r.token!!) { UserAccount(uid = uid) }
        r.form["name"]?.let { user.name = it }
        user.email = r.form["email"] ?: user.email ?: uid.takeIf { it.startsWith("email-") }?.removePrefix("email-")
        user.image = r.form["image"] ?: user.image
        return Reply(200, mapOf("error" to null))
    }

    private fun registerCast(r: Request): Reply {
        val uid = verifiedUid(r) ?: return Reply(200, mapOf("error" to AUTH_ERROR))
        val org = seed.organizations.find { it.id == r.form["organization_id"] }
            ?: return Reply(200, mapOf("error" to ORG_ERROR))
        val cast = castMap.getOrPut(r.token!!) { CastAccount(uid = uid) }
        cast.organizationId = org.id
        r.form["name"]?.let { cast.name = it }
        cast.email = cast.email ?: r.form["email"]
        return Reply(200, mapOf("error" to null))
    }

    private fun userInfo(r: Request): Reply {
        val user = userByToken(r) ?: return unauthorized()
        val result = mapOf("name" to user.name, "email" to user.email, "image" to (user.image ?: defaultImage), "point" to user.point)
        return Reply(200, withUpdate(mutableMapOf("result" to result)))
    }

    private fun castInfo(r: Request): Reply {
        val cast = castByToken(r) ?: return unauthorized()
        val shareUrl = "${baseUrl}cast/${cast.uid}"
        val result = mapOf(
            "name" to cast.name, "genre_name" to cast.genreName, "comment" to cast.comment,
            "profile" to cast.profile, "email" to cast.email, "image" to (cast.image ?: defaultImage), "group" to cast.group,
            "template1" to "${cast.name}のLIVEチケットを販売中！", "share_url" to shareUrl
        )
        return Reply(200, withUpdate(mutableMapOf("result" to result)))
    }

    /** EditActivity reads only the body, so refusals come back as 200 with "error". */
    private fun updateCast(r: Request): Reply {
        fun refuse(message: String) = Reply(200, mapOf("error" to message, "url" to null))
        val cast = castByToken(r) ?: return refuse(AUTH_ERROR)
        if (r.form.isEmpty()) return refuse("変更する項目がありません。")
        for ((key, value) in r.form) {
            if (value.isEmpty()) return refuse("入力内容が空欄です")
            when (key) {
                "name" -> cast.name = value
                "genre" -> cast.genreName = (seed.genres.find { it.id == value || it.name == value }
                    ?: return refuse("ジャンルが見つかりません。")).name
                "comment" -> cast.comment = value
                "profile" -> cast.profile = value
                "email" -> cast.email = value
                "group" -> cast.group = value
                else -> return refuse("変更できない項目です。")
            }
        }
        return Reply(200, mapOf("error" to null, "url" to null))
    }

    private fun checkEmail(email: String?): Reply {
        val exists = email != null && userMap.values.any { it.email == email }
        return Reply(200, mapOf(
            "no_email_error" to if (exists) null else "このメールアドレスは登録されていません。",
            "showModal" to !exists
        ))
    }

    private fun genres(appType: String?): Reply {
        val list = seed.genres.filter { appType == null || it.appType == null || it.appType == appType }
        return Reply(200, mapOf("result" to list.map { mapOf("id" to it.id, "name" to it.name) }))
    }

    private fun organization(id: String?): Reply {
        val org = seed.organizations.find { it.id == id }
            ?: return Reply(200, mapOf("result" to mapOf("id" to "", "name" to ""), "error" to ORG_ERROR))
        return Reply(200, mapOf("result" to mapOf("id" to org.id, "name" to org.name), "error" to null))
    }

    /** The file part (the one with a file name) becomes the caller's image, served under images/. */
    private fun upload(r: Request): Reply {
        val cast = castByToken(r)
        val user = userByToken(r)
        val uid = cast?.uid ?: user?.uid ?: return unauthorized()
        val file = r.parts.find { it.fileName != null } ?: return badRequest("ファイルがありません。")
        uploadList += Upload(uid, file.fileName!!, file.bytes)
        val url = "${baseUrl}images/${file.fileName}"
        if (cast != null) cast.image = url else user!!.image = url
        return Reply(200, null)
    }

    private fun sdkLog(r: Request): Reply {
        val file = r.parts.find { it.fileName != null } ?: r.parts.firstOrNull()
        sdkLogList += SdkLog(r.header("Channel-Name"), r.header("Error-Type"), file?.fileName, file?.bytes?.toString(Charsets.UTF_8) ?: "")
        return Reply(200, null)
    }

    private fun studentInfo(agoraUid: Int?): Reply {
        val student = seed.students.find { it.id == agoraUid } ?: return notFound("受講者が見つかりません。")
        val user = userByUid(student.userId)
        return Reply(200, mapOf("name" to (student.name ?: user?.name), "image" to (student.image ?: user?.image)))
    }

    // --- lives

    /** Answers errors with an HTTP error status, as CreateLiveScheduleActivity reads errorBody's "error". */
    private fun createLive(r: Request): Reply {
        val cast = castByToken(r) ?: return unauthorized()
        val f = r.form
        val keys = listOf("point", "start_time", "published_at", "duration", "voice_only", "user_voice_only", "type")
        if (keys.any { f[it].isNullOrEmpty() }) return badRequest("入力されていない項目があります。")
        val point = f["point"]!!.toIntOrNull()
        val duration = f["duration"]!!.toIntOrNull()
        val start = millisOf(f["start_time"])
        val published = millisOf(f["published_at"])
        if (point == null || duration == null || start == null || published == null || f["type"] !in listOf("0", "1"))
            return badRequest("入力内容が正しくありません。")
        if (point < seed.minPoint) return badRequest("販売価格は${seed.minPoint}pt以上にしてください。")
        if (duration <= 0) return badRequest("LIVEの長さは1分以上にしてください。")
        if (start <= System.currentTimeMillis()) return badRequest("LIVE開始時刻は現在より後にしてください。")
        if (published > start) return badRequest("販売開始時刻はLIVE開始時刻より前にしてください。")
        val id = nextId()
        liveList += LiveRecord(
            id = id, castUid = cast.uid, startTime = jst(start), publishedAt = jst(published),
            duration = duration, point = point, voiceOnly = flag(f["voice_only"]),
            userVoiceOnly = flag(f["user_voice_only"]), type = f["type"]!!, channel = "live-$id"
        )
        return Reply(200, mapOf("error" to null))
    }

    private fun mine(r: Request): Reply {
        val user = userByToken(r) ?: return unauthorized()
        return liveListReply(liveList.filter { it.buyerUid == user.uid })
    }

    /** progress: on sale (published, unsold, not started); draft: not yet published; payed: sold. */
    private fun castLives(castUid: String, status: String?): Reply {
        val now = System.currentTimeMillis()
        return liveListReply(liveList.filter { live ->
            live.castUid == castUid && when (status) {
                "progress" -> live.buyerUid == null && published(live) <= now && start(live) > now
                "draft" -> live.buyerUid == null && published(live) > now
                "payed" -> live.buyerUid != null
                else -> true
            }
        })
    }

    private fun liveListReply(lives: List<LiveRecord>): Reply {
        val now = System.currentTimeMillis()
        val sorted = lives.sortedBy { start(it) }
        val s = seed.settings
        val next = sorted.indexOfFirst { end(it) > now }
        return Reply(200, withUpdate(mutableMapOf(
            "result" to sorted.map { liveJson(it, now) },
            "accept_network_quality" to s.acceptNetworkQuality,
            "min_accept_network_quality" to s.minAcceptNetworkQuality,
            "next_index" to next.takeIf { it >= 0 },
            "recommend_4g_message" to s.recommend4gMessage,
            "is_recommend_4g" to s.isRecommend4g,
            "is_recommend_4g_each_live" to s.isRecommend4gEachLive,
            "enable_network_test" to s.enableNetworkTest,
            "enable_network_test_before_enter_live" to s.enableNetworkTestBeforeEnterLive
        )))
    }

    private fun liveJson(live: LiveRecord, now: Long): Map<String, Any?> {
        val cast = castByUid(live.castUid)
        val buyer = userByUid(live.buyerUid)
        return mapOf(
            "auction_id" to live.id, "talk_id" to live.id,
            "start_time" to live.startTime, "end_time" to jst(end(live)), "published_at" to live.publishedAt,
            "voice_only" to live.voiceOnly, "user_voice_only" to live.userVoiceOnly,
            "duration" to live.duration.toString(), "current_price" to live.point.toString(), "type" to live.type,
            "remaining_time" to ((start(live) - now) / 1000).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(), "bid_num" to live.bidNum,
            "cast_name" to (cast?.name ?: ""), "image" to (cast?.image ?: defaultImage),
            "user_name" to (buyer?.name ?: ""), "user_image" to (buyer?.image ?: defaultImage),
            "group" to cast?.group
        )
    }

    /** Only the buyer (as user) or the owning cast may open a live; status says which side asks. */
    private fun liveDetail(r: Request, liveId: String): Reply {
        val live = liveList.find { it.id == liveId } ?: return Reply(404, mapOf("error" to "LIVEが見つかりません。", "url" to null))
        val user = userByToken(r)
        val cast = castByToken(r)
        if (user == null && cast == null) return Reply(401, mapOf("error" to AUTH_ERROR, "url" to null))
        val bought = user != null && live.buyerUid == user.uid
        if (!bought && !(cast != null && live.castUid == cast.uid))
            return Reply(403, mapOf("error" to "このLIVEは購入されていません。", "url" to seed.buyUrl))
        val now = System.currentTimeMillis()
        val owner = castByUid(live.castUid)
        val buyer = userByUid(live.buyerUid)
        val s = seed.settings
        return Reply(200, mapOf("result" to mapOf(
            "id" to live.id, "user_id" to (live.buyerUid ?: ""), "cast_id" to live.castUid,
            "end_time" to jst(end(live)), "session_id" to live.channel,
            "voice_only" to live.voiceOnly, "user_voice_only" to live.userVoiceOnly,
            "user_name" to (buyer?.name ?: ""), "user_image" to (buyer?.image ?: defaultImage),
            "cast_name" to (owner?.name ?: ""), "cast_image" to (owner?.image ?: defaultImage),
            "is_user" to (r.query["status"] != "cast"),
            "video_mode" to if (r.query["is_user_H264_support"] == "1") "h264" else "vp8",
            "channel" to live.channel,
            "diff_end_time" to (end(live) - now) / 1000.0, "diff_start_time" to (start(live) - now) / 1000.0,
            "channel_profile" to if (live.isBroadcast) "broadcast" else "communication",
            "accept_network_quality" to s.acceptNetworkQuality, "show_network_unstable" to s.showNetworkUnstable,
            "ban" to (bought && user!!.uid in live.banned),
            "capacity" to live.capacity, "is_broadcast" to live.isBroadcast,
            "is_prohibit_screenshot" to s.isProhibitScreenshot
        )))
    }

    private fun deleteLive(r: Request, liveId: String): Reply {
        val cast = castByToken(r) ?: return unauthorized()
        val live = liveList.find { it.id == liveId && it.castUid == cast.uid } ?: return notFound("LIVEが見つかりません。")
        if (live.buyerUid != null) return badRequest("購入済みのLIVEは削除できません。")
        liveList.remove(live)
        return Reply(200, null)
    }

    // --- helpers

    private val defaultImage: String get() = "${baseUrl}images/$DEFAULT_IMAGE"

    private fun withUpdate(body: MutableMap<String, Any?>): Map<String, Any?> {
        val update = seed.forceUpdate
        body["force_update"] = if (update != null) true else null
        body["title"] = update?.title
        body["message"] = update?.message
        body["url"] = update?.url
        return body
    }

    private fun nextId(): String {
        var id: String
        do { id = (++lastId).toString() } while (liveList.any { it.id == id })
        return id
    }

    private fun start(live: LiveRecord) = millisOf(live.startTime) ?: 0L
    private fun published(live: LiveRecord) = millisOf(live.publishedAt) ?: 0L
    private fun end(live: LiveRecord) = start(live) + live.duration * 60_000L
    private fun flag(value: String?) = value == "1" || value == "true"
    private fun unauthorized() = Reply(401, mapOf("error" to AUTH_ERROR))
    private fun badRequest(message: String) = Reply(400, mapOf("error" to message))
    private fun notFound(message: String) = Reply(404, mapOf("error" to message))

    companion object {
        private const val TOKEN_PREFIX = "idtoken-"
        private const val AUTH_ERROR = "認証に失敗しました。再度ログインしてください。"
        private const val ORG_ERROR = "管理者IDが違います。"
        // The placeholder served for a cast or user without an image: a plain grey square in stubs/.
        private const val DEFAULT_IMAGE = "default_user.jpg"
        private val defaultImageBytes by lazy { BackendServer::class.java.getResourceAsStream(DEFAULT_IMAGE)!!.readBytes() }
        private val gson = GsonBuilder().serializeNulls().create()

        fun start(seed: Seed = Seed()): BackendServer = BackendServer(seed).open()

        fun start(seedJson: String): BackendServer = start(gson.fromJson(seedJson, Seed::class.java))

        /** The ID token the Firebase stand-in hands out for uid. */
        fun tokenOf(uid: String): String = TOKEN_PREFIX + uid

        /** The backend's time format: "yyyy-MM-dd HH:mm:ss" in JST. */
        fun jst(millis: Long): String = format().format(Date(millis))

        fun millisOf(time: String?): Long? = try { format().parse(time).time } catch (e: Exception) { null }

        private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
            timeZone = TimeZone.getTimeZone("Asia/Tokyo")
            isLenient = false
        }

        private fun parseForm(text: String?): Map<String, String> =
            text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }

        /** Bytes are read as ISO-8859-1 so each char is one byte; names are turned back into UTF-8. */
        private fun parseMultipart(type: String, body: ByteArray): List<Part> {
            val boundary = type.substringAfter("boundary=", "").trim('"')
            if (boundary.isEmpty()) return emptyList()
            fun utf8(s: String) = String(s.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1)
                .filter { !it.startsWith("--") && it.contains("\r\n\r\n") }
                .map { chunk ->
                    val head = chunk.substringBefore("\r\n\r\n")
                    val data = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                    val name = Regex("""[; ]name="([^"]*)"""").find(head)?.groupValues?.get(1) ?: ""
                    val fileName = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
                    Part(utf8(name), fileName?.let { utf8(it) }, data.toByteArray(Charsets.ISO_8859_1))
                }
        }
    }
}
