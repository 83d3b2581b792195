/*
 * Stand-in for the news site's server: its JSON API on the port of GzConfiguration.BASE_URL,
 * answered from posts.json beside this file by real lookup, filtering and sorting, and the push
 * service's topic records, which the push-messaging stand-in (stubs/firebase) writes.
 */
package site

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import unnamed.GzConfiguration

/**
 * Serves each request on its own daemon thread once start() has bound the loopback port of
 * BASE_URL; start() binds that port only on its first call. Each request's headers are skipped. A
 * request to /topics/<token>/<topic> removes the topic for DELETE and adds it for any other
 * method; these records are what /post/subscriptions/<token> lists. Other GET /post requests are
 * looked up in the posts read from posts.json, and anything else gets 404 with "{}". Sorting and
 * the ">" and "<" filters compare values as strings.
 */
object SiteServer {
    /** How many of the newest published posts /post/mobilelist/<id> lists. */
    private const val MOBILE_LIST_SIZE = 5

    private val posts = JSONArray(File("stubs/site/posts.json").readText()).let { all ->
        (0 until all.length()).map { all.getJSONObject(it) }
    }
    private val topics = ConcurrentHashMap<String, MutableSet<String>>()
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val server = ServerSocket(URI(GzConfiguration.BASE_URL).port, 50, InetAddress.getLoopbackAddress())
        started = true
        thread(isDaemon = true) {
            while (true) {
                val client = server.accept()
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) {
        client.use {
            val input = client.getInputStream().bufferedReader()
            val requestLine = input.readLine() ?: return
            while (!input.readLine().isNullOrEmpty()) {
                // headers are not needed
            }
            // A client may send the target unencoded, spaces and quotes included.
            val method = requestLine.substringBefore(' ')
            val target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '))
            val (status, body) = answer(method, target)
            val bytes = body.toByteArray()
            val head = "HTTP/1.1 $status\r\nContent-Type: application/json; charset=utf-8\r\n" +
                    "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
            client.getOutputStream().write(head.toByteArray() + bytes)
        }
    }

    private fun answer(method: String, target: String): Pair<String, String> {
        val path = target.substringBefore('?').trim('/').split('/')
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }
        if (path.size == 3 && path[0] == "topics") {
            val recorded = topics.getOrPut(path[1]) { ConcurrentHashMap.newKeySet() }
            if (method == "DELETE") recorded.remove(path[2]) else recorded.add(path[2])
            return OK to "{}"
        }
        if (method != "GET" || path[0] != "post") return NOT_FOUND
        return when {
            path.size == 1 -> OK to find(query).toString()
            path.size == 3 && path[1] == "subscriptions" -> OK to JSONArray(topics[path[2]] ?: emptySet<String>()).toString()
            path.size == 3 && path[1] == "mobilelist" -> mobileList(path[2])?.let { OK to it.toString() } ?: NOT_FOUND
            path.size == 2 -> post(path[1])?.let { OK to it.toString() } ?: NOT_FOUND
            else -> NOT_FOUND
        }
    }

    private fun post(id: String) = posts.firstOrNull { it.getString("id") == id }

    /** The newest published posts, oldest first, when the post is among them; else the post alone. */
    private fun mobileList(id: String): JSONObject? {
        val post = post(id) ?: return null
        val list = posts.filter { it.optBoolean("published") }
                .sortedByDescending { it.getString("lastUpdate") }
                .take(MOBILE_LIST_SIZE)
                .reversed()
        return if (list.any { it.getString("id") == id }) JSONObject().put("list", JSONArray(list))
        else JSONObject().put("post", post)
    }

    /** where={"<field>":{">"|"<":<value>}|<value>,…}&limit=&skip=&sort=<field> ASC|DESC */
    private fun find(query: Map<String, String>): JSONArray {
        val where = JSONObject(query["where"] ?: "{}")
        var found = posts.filter { post -> where.keys().asSequence().all { matches(post, it, where.get(it)) } }
        query["sort"]?.let { sort ->
            val field = sort.substringBefore(' ')
            found = found.sortedBy { it.optString(field) }
            if (sort.endsWith("DESC")) found = found.reversed()
        }
        found = found.drop(query["skip"]?.toInt() ?: 0)
        query["limit"]?.let { found = found.take(it.toInt()) }
        return JSONArray(found)
    }

    private fun matches(post: JSONObject, field: String, condition: Any): Boolean {
        if (condition !is JSONObject) return post.opt(field) == condition
        val value = post.optString(field)
        return condition.keys().asSequence().all {
            when (it) {
                ">" -> value > condition.getString(it)
                "<" -> value < condition.getString(it)
                else -> false
            }
        }
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")

    private const val OK = "200 OK"
    private val NOT_FOUND = "404 Not Found" to "{}"
}
