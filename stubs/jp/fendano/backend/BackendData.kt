// Seed data and stored records of BackendServer, the stand-in for the app's own REST backend.
package jp.fendano.backend

/**
 * What the app can't create itself, handed to BackendServer.start. Every field has a default, so a
 * JSON seed parsed by Gson may leave any of them out. Times are "yyyy-MM-dd HH:mm:ss" in JST.
 */
data class Seed(
    val organizations: List<Org> = emptyList(),
    val genres: List<GenreEntry> = emptyList(),
    // Accounts that exist before the app registers (e.g. web accounts with points), keyed by uid.
    val users: List<UserAccount> = emptyList(),
    val casts: List<CastAccount> = emptyList(),
    // uid -> the error v1/user/register answers for that uid.
    val refusedUsers: Map<String, String> = emptyMap(),
    // Lives already sold or scheduled; buyerUid set means the user bought it.
    val lives: List<LiveRecord> = emptyList(),
    val students: List<Student> = emptyList(),
    val settings: ListSettings = ListSettings(),
    // Non-null: user/info, cast/info and the live lists ask for a forced update.
    val forceUpdate: ForceUpdate? = null,
    // Lowest price v1/talk/cast accepts.
    val minPoint: Int = 500,
    // Sent as "url" with the error of a live detail the caller hasn't bought.
    val buyUrl: String? = null
)

data class Org(val id: String = "", val name: String = "")

// appType null: the genre is listed for every app_type.
data class GenreEntry(val id: String = "", val name: String = "", val appType: String? = null)

// id is the Agora uid the student joins a group live with.
data class Student(
    val id: Int = 0,
    val userId: String = "",
    val liveId: String = "",
    val name: String? = null,
    val image: String? = null
)

data class ListSettings(
    val acceptNetworkQuality: Int = 3,
    val minAcceptNetworkQuality: Int = 1,
    val recommend4gMessage: String = "Wi-Fiよりも4G回線の方が安定して視聴できます。",
    val isRecommend4g: Boolean = false,
    val isRecommend4gEachLive: Boolean = false,
    val enableNetworkTest: Boolean = false,
    val enableNetworkTestBeforeEnterLive: Boolean = false,
    val showNetworkUnstable: Boolean = true,
    val isProhibitScreenshot: Boolean = true
)

data class ForceUpdate(val title: String = "", val message: String = "", val url: String = "")

data class UserAccount(
    var uid: String = "",
    var name: String = "guest",
    var email: String? = null,
    var image: String? = null,
    var point: Int = 0
)

data class CastAccount(
    var uid: String = "",
    var organizationId: String = "",
    var name: String = "",
    var genreName: String? = null,
    var comment: String? = null,
    var profile: String? = null,
    var email: String? = null,
    var image: String? = null,
    var group: String? = null
)

/**
 * One live. It ends duration minutes after startTime. type "0" is an auction, "1" a fixed price.
 * isBroadcast wins over capacity; capacity 1 is a one-to-one chat, more a group room.
 */
data class LiveRecord(
    var id: String = "",
    var castUid: String = "",
    var buyerUid: String? = null,
    var startTime: String = "",
    var publishedAt: String = "",
    var duration: Int = 60,
    var point: Int = 1000,
    var voiceOnly: Boolean = false,
    var userVoiceOnly: Boolean = false,
    var type: String = "1",
    var channel: String = "",
    var capacity: Int = 1,
    var isBroadcast: Boolean = false,
    var bidNum: Int = 0,
    // uids refused re-entry to this live.
    var banned: List<String> = emptyList()
)

class Upload(val uid: String, val name: String, val bytes: ByteArray)

data class SdkLog(val channelName: String?, val errorType: String?, val fileName: String?, val text: String)
