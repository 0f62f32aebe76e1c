/*
 * Stand-in for the chat backend that the chat SDK (com.dranebex.core) talks to, which can't be had
 * here. It is a small HTTPS server on this machine (MockWebServer on 127.0.0.1:443 with the
 * self-signed certificate that build/chat-server.sh makes) serving the PubNub auth call, the
 * tracking token and every path of KusClientChatApi. It keeps customers, settings, conversations,
 * messages, satisfaction forms and a small knowledge base (chatserver/kb.json) in memory, answers
 * from them, and publishes on the in-process PubNub broker what the backend would: messages,
 * typing signals, conversation ended/deleted and satisfaction events. The agent* calls act as the
 * agent in the current conversation (the console's `agent ...` commands).
 */
package chatserver

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.UserId
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ChatServer private constructor(val orgName: String) {
    val orgId = "org" + id()
    private val server = MockWebServer()
    private val publishKey = "pub-$orgId"
    private val subscribeKey = "sub-$orgId"
    private val pushKey = "push-$orgId"
    private val backend = PubNub(PNConfiguration(UserId("backend")).apply { publishKey = this@ChatServer.publishKey; subscribeKey = this@ChatServer.subscribeKey })
    private val agent = JsonObject().apply { addProperty("id", "agent1"); addProperty("displayName", "Sara"); addProperty("avatarUrl", null as String?) }
    private val kb = JsonParser.parseString(
        ChatServer::class.java.getResource("/chatserver/kb.json")!!.readText()
    ).asJsonObject

    /** Customers by tracking token: id, and the identity the token is verified for. */
    private class Customer(val id: String, var verified: Boolean = false, var email: String? = null, var externalId: String? = null)

    private class Conversation(val json: JsonObject) {
        val id: String get() = json["id"].asString
        val messages = mutableListOf<JsonObject>()
        val satisfactions = mutableListOf<JsonObject>()
        val delivered = mutableSetOf<String>()
        val read = mutableSetOf<String>()
        val ended: Boolean get() = json["status"]?.asString == "DONE"
        fun channel(type: String) = "$id-$type"
    }

    private val customers = ConcurrentHashMap<String, Customer>()
    private val conversations = ConcurrentHashMap<String, Conversation>()
    private val uploads = ConcurrentHashMap<String, JsonObject>()
    private val brands = mutableMapOf("extra" to "Extra Support")

    /** Settings changes a run may make (availability, widget type, ...), merged over the defaults. */
    val settings = JsonObject()
    val presence = mutableListOf<String>()
    @Volatile
    var currentConversationId: String? = null
        private set

    private fun id() = UUID.randomUUID().toString().replace("-", "").take(12)

    /** An API key this organisation issues: its middle part names the organisation. */
    fun apiKey(): String {
        val payload = JsonObject().apply { addProperty("org", orgId); addProperty("orgName", orgName) }.toString()
        val encode = { text: String -> Base64.getEncoder().withoutPadding().encodeToString(text.toByteArray()) }
        return encode("{\"alg\":\"none\"}") + "." + encode(payload) + "." + encode("stand-in")
    }

    /** Marks the customer of [token] as identified with that email and external id. */
    fun verifyCustomer(token: String, email: String?, externalId: String?) {
        customers[token]?.apply { verified = true; this.email = email; this.externalId = externalId }
    }

    val tokens: Set<String> get() = customers.keys

    private fun json(body: JsonElement, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(JsonObject().apply { addProperty("error", message) }, code)

    private fun keyset(key: String) = JsonObject().apply {
        addProperty("token", "pn-token-" + id()); addProperty("publishKey", if (key == subscribeKey) publishKey else key); addProperty("subscribeKey", key)
    }

    private fun chatSettings(brandId: String?): JsonObject = JsonObject().apply {
        add("sharedPubNubKeySet", JsonObject().apply { addProperty("pubNubPubKey", publishKey); addProperty("pubNubSubKey", subscribeKey) })
        add("orgPubNubKeysets", JsonArray().apply { add(JsonObject().apply { addProperty("pubNubPubKey", pushKey); addProperty("pubNubSubKey", pushKey) }) })
        addProperty("outboundChatEnabled", false)
        addProperty("widgetType", "DEFAULT")
        addProperty("availability", "KUS_ONLINE")
        addProperty("activeAssistant", "assistant1")
        addProperty("teamName", brands[brandId] ?: "$orgName Support")
        addProperty("greeting", "Hi! How can we help?")
        addProperty("waitMessage", "We usually answer in a few minutes.")
        addProperty("offHoursMessage", "We are away right now.")
        addProperty("closableChat", true)
        addProperty("singleSessionChat", false)
        addProperty("showTypingIndicatorWeb", true)
        addProperty("showTypingIndicatorCustomerWeb", true)
        addProperty("showBrandingIdentifier", true)
        addProperty("disableAttachments", false)
        add("initialMessages", JsonArray().apply {
            add(JsonObject().apply { addProperty("body", "Hi! How can we help?"); addProperty("direction", "AGENT") })
        })
        settings.entrySet().forEach { (key, value) -> add(key, value) }
    }

    private fun message(conversation: Conversation, body: String?, agentSide: Boolean, attachments: JsonArray? = null, template: JsonObject? = null) =
        JsonObject().apply {
            addProperty("id", "m" + id())
            addProperty("conversationId", conversation.id)
            addProperty("createdAt", System.currentTimeMillis())
            addProperty("body", body)
            addProperty("direction", if (agentSide) "AGENT" else "CUSTOMER")
            addProperty("directionType", if (agentSide) "out" else "in")
            addProperty("isSelf", !agentSide)
            if (agentSide) add("creator", agent)
            if (attachments != null && attachments.size() > 0) add("attachments", attachments)
            if (template != null) add("template", template)
        }.also {
            synchronized(conversation) { conversation.messages.add(it) }
            conversation.json.addProperty("lastMessagePreview", body)
            conversation.json.addProperty("lastMessageAt", it["createdAt"].asLong)
        }

    private fun publish(conversation: Conversation, name: String, data: JsonObject) {
        val event = JsonObject().apply { addProperty("name", name); addProperty("id", data["id"]?.asString); add("data", data) }
        backend.publish(conversation.channel("shared-conversation"), event).sync()
    }

    private fun conversationOf(id: String?): Conversation? = id?.let { conversations[it] }

    private fun page(items: List<JsonElement>) = JsonObject().apply { add("data", JsonArray().apply { items.forEach { add(it) } }) }

    private fun dispatch(request: RecordedRequest): MockResponse {
        // MockWebServer names its own address as the host; the authority (HTTP/2) or Host header names the one asked for.
        val host = (request.getHeader(":authority") ?: request.getHeader("Host"))?.substringBefore(':')
        val url = request.requestUrl!!.let { if (host == null) it else it.newBuilder().host(host).build() }
        val path = url.encodedPath
        val segments = url.pathSegments
        if (path == "/c/v1/tracking/tokens/current") {
            val token = request.getHeader("x-dranebex-tracking-token").orEmpty().ifEmpty { "tt-" + id() }
            val customer = customers.getOrPut(token) { Customer("cust" + id()) }
            return json(JsonObject().apply {
                addProperty("token", token); addProperty("verified", customer.verified)
                addProperty("email", customer.email); addProperty("externalId", customer.externalId); addProperty("customerId", customer.id)
            })
        }
        if (customers[request.getHeader("x-dranebex-tracking-token").orEmpty()] == null) return error(401, "Unknown tracking token")
        // An upload's body is a multipart form with the file, not JSON.
        if (segments.firstOrNull() == "upload") return MockResponse()
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it) }
        val method = request.method.orEmpty()
        return when {
            path == "/c/v2/pubnub/auth" -> json(JsonObject().apply {
                addProperty("ttl", 3_600_000.0)
                add("sharedKeyset", keyset(subscribeKey))
                add("orgKeysets", JsonArray().apply { add(keyset(pushKey)) })
            })
            path == "/c/v1/chat/settings" -> json(chatSettings(url.queryParameter("brandId")))
            path == "/c/v1/chat/availability" -> json(JsonObject().apply {
                addProperty("availability", settings["availability"]?.asString ?: "KUS_ONLINE")
            })
            segments.take(3) == listOf("c", "v1", "chat") -> chat(method, segments.drop(3), url, body)
            segments.take(3) == listOf("c", "v1", "kb") -> knowledgeBase(segments.drop(3), url.queryParameter("term"))
            else -> error(404, "No route for $method $path")
        }
    }

    private fun chat(method: String, segments: List<String>, url: HttpUrl, body: JsonElement?): MockResponse {
        val conversation = conversationOf(segments.getOrNull(1))
        return when {
            segments == listOf("conversations") && method == "GET" ->
                json(page(conversations.values.map { it.json }))
            segments == listOf("conversations") && method == "POST" -> {
                val created = createConversation(body!!.asJsonObject)
                json(created.json)
            }
            segments.size == 2 && segments[0] == "conversations" ->
                conversation?.let { json(it.json) } ?: error(404, "No conversation")
            segments.size == 3 && segments[2] == "end" -> conversation?.let { endConversation(it); json(it.json) } ?: error(404, "No conversation")
            segments.size == 3 && segments[2] == "messages" ->
                conversation?.let { json(page(synchronized(it) { it.messages.toList() } + it.satisfactions)) } ?: error(404, "No conversation")
            // The newest pageSize messages created before the timestamp (an ISO instant; all when absent).
            segments.size == 4 && segments[3] == "before" -> conversation?.let { c ->
                val before = url.queryParameter("timestamp")?.let { Instant.parse(it).toEpochMilli() } ?: Long.MAX_VALUE
                val pageSize = url.queryParameter("pageSize")?.toInt() ?: 100
                json(page(synchronized(c) { c.messages.filter { it["createdAt"].asLong < before } }.takeLast(pageSize)))
            } ?: error(404, "No conversation")
            segments.size == 3 && segments[2] == "delivered" ->
                conversation?.let { it.delivered.addAll(url.queryParameter("messageIds").orEmpty().split(",")); MockResponse() } ?: error(404, "No conversation")
            segments.size == 3 && segments[2] == "read" ->
                conversation?.let { c -> body!!.asJsonObject["messageIds"].asJsonArray.forEach { c.read.add(it.asString) }; MockResponse() }
                    ?: error(404, "No conversation")
            segments == listOf("messages") -> postMessage(body!!.asJsonObject)
            segments == listOf("attachments") -> json(page(body!!.asJsonArray.map { meta ->
                val attachmentId = "att" + id()
                JsonObject().apply {
                    addProperty("id", attachmentId)
                    addProperty("name", meta.asJsonObject["name"].asString)
                    addProperty("contentType", meta.asJsonObject["contentType"].asString)
                    addProperty("contentLength", meta.asJsonObject["contentLength"].asLong)
                    add("uploadMetaInfo", JsonObject().apply {
                        // The host the request was sent to, which the certificate and the hosts file hold.
                        addProperty("uploadLink", "https://${url.host}/upload/$attachmentId")
                        add("uploadLinkUpload", JsonObject().apply { add("fields", JsonObject().apply { addProperty("key", attachmentId) }) })
                    })
                }.also { uploads[attachmentId] = it }
            }))
            segments.size == 4 && segments[0] == "messages" && segments[2] == "attachments" ->
                uploads[segments[3]]?.let { json(it) } ?: error(404, "No attachment")
            segments.size == 2 && segments[0] == "satisfactions" -> submitSatisfaction(segments[1], body!!.asJsonObject)
            segments.size == 2 && segments[0] == "users" -> if (segments[1] == agent["id"].asString) json(agent) else error(404, "No user")
            segments.size == 2 && segments[0] == "assistants" -> json(JsonObject().apply { addProperty("id", segments[1]); addProperty("name", "Assistant ${segments[1]}") })
            segments.size == 2 && segments[0] == "schedules" -> json(JsonObject().apply { addProperty("id", segments[1]); addProperty("name", "Schedule ${segments[1]}") })
            segments == listOf("presence") -> { presence.add(body!!.asJsonObject["status"].asString); MockResponse() }
            else -> error(404, "No chat route ${segments.joinToString("/")}")
        }
    }

    private fun createConversation(request: JsonObject): Conversation {
        val conversationId = id()
        val channels = JsonArray().apply {
            listOf("conversation", "shared-conversation").forEach { type ->
                add(JsonObject().apply { addProperty("type", type); addProperty("name", "$conversationId-$type") })
            }
        }
        val conversation = Conversation(JsonObject().apply {
            addProperty("id", conversationId)
            addProperty("createdAt", Instant.now().toString())
            add("channelInfo", JsonObject().apply { add("data", JsonObject().apply { add("channels", channels) }) })
            addProperty("status", "IN_PROGRESS")
            addProperty("title", request["title"]?.asString)
        })
        conversations[conversationId] = conversation
        currentConversationId = conversationId
        val attachments = attachmentsOf(request["attachmentIds"])
        request["messages"]?.asJsonArray?.forEachIndexed { index, text ->
            val sent = message(conversation, text.asString, false, if (index == 0) attachments else null)
            publish(conversation, "USER_MESSAGE_RECEIVED", sent)
        }
        return conversation
    }

    private fun attachmentsOf(ids: JsonElement?): JsonArray = JsonArray().apply {
        ids?.asJsonArray?.forEach { attachmentId ->
            uploads[attachmentId.asString]?.let { upload ->
                add(JsonObject().apply { listOf("id", "name", "contentType", "contentLength").forEach { add(it, upload[it]) } })
            }
        }
    }

    private fun postMessage(request: JsonObject): MockResponse {
        val conversation = conversationOf(request["conversationId"]?.asString) ?: return error(404, "No conversation")
        if (conversation.ended) return error(409, "The conversation has ended")
        currentConversationId = conversation.id
        val sent = message(conversation, request["message"]?.asString, false, attachmentsOf(request["attachmentIds"]))
        publish(conversation, "USER_MESSAGE_RECEIVED", sent)
        return json(sent)
    }

    private fun submitSatisfaction(satisfactionId: String, request: JsonObject): MockResponse {
        val satisfaction = conversations.values.flatMap { it.satisfactions }.firstOrNull { it["id"].asString == satisfactionId }
            ?: return error(404, "No satisfaction")
        val response = satisfaction.getAsJsonObject("response") ?: JsonObject().also { satisfaction.add("response", it) }
        request["rating"]?.takeIf { !it.isJsonNull }?.let { response.add("rating", it) }
        request["answers"]?.takeIf { !it.isJsonNull }?.let { response.add("answers", it) }
        return json(satisfaction)
    }

    private fun endConversation(conversation: Conversation) {
        conversation.json.addProperty("status", "DONE")
        publish(conversation, "CONVERSATION_ENDED", conversation.json)
    }

    private fun knowledgeBase(segments: List<String>, term: String?): MockResponse {
        val articles = kb["articles"].asJsonArray.map { it.asJsonObject }
        fun article(articleId: String) = articles.firstOrNull { it["id"].asString == articleId }?.deepCopy()?.apply {
            addProperty("articleId", articleId); addProperty("lang", "en_us")
            addProperty("kbUrl", "https://$orgName.help.example.test/${this["slug"].asString}")
        }
        fun category(categoryId: String): JsonObject? {
            val category = kb["categories"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == categoryId } ?: return null
            return JsonObject().apply {
                listOf("id", "title", "description").forEach { add(it, category[it]) }
                add("subcategories", JsonArray().apply { category["subcategories"].asJsonArray.forEach { id -> category(id.asString)?.let { add(it) } } })
                add("articles", JsonArray().apply { category["articles"].asJsonArray.forEach { id -> article(id.asString)?.let { add(it) } } })
            }
        }
        return when {
            segments == listOf("settings") -> json(kb["knowledgeBase"])
            segments == listOf("categories", "root") -> json(JsonObject().apply {
                addProperty("id", "root"); addProperty("title", "Help")
                add("subcategories", JsonArray().apply { kb["rootCategories"].asJsonArray.forEach { id -> category(id.asString)?.let { add(it) } } })
                add("articles", JsonArray())
            })
            segments.size == 2 && segments[0] == "categories" -> category(segments[1])?.let { json(it) } ?: error(404, "No category")
            segments.size == 2 && segments[0] == "articles" -> article(segments[1])?.let { json(it) } ?: error(404, "No article")
            segments == listOf("search") -> json(page(articles.filter {
                term != null && (it["title"].asString.contains(term, true) || it["body"].asString.contains(term, true))
            }.map { article(it["id"].asString)!! }))
            else -> error(404, "No knowledge-base route")
        }
    }

    private fun current(): Conversation = conversationOf(currentConversationId) ?: error("No conversation yet")

    fun agentSay(text: String) {
        val conversation = current()
        publish(conversation, "AGENT_MESSAGE_RECEIVED", message(conversation, text, true))
    }

    fun agentTyping(started: Boolean = true) {
        val status = JsonObject().apply { addProperty("status", if (started) "USER_TYPING_STARTED" else "USER_TYPING_ENDED") }
        PubNub(PNConfiguration(UserId(agent["id"].asString)).apply { publishKey = this@ChatServer.publishKey; subscribeKey = this@ChatServer.subscribeKey })
            .signal(current().channel("shared-conversation"), status).sync()
    }

    fun agentEnd() = endConversation(current())

    fun agentDelete() {
        val conversation = current()
        publish(conversation, "CONVERSATION_DELETED", conversation.json)
    }

    /** Sends the satisfaction form: a rating and one follow-up question. */
    fun agentCsat(): String {
        val conversation = current()
        val satisfaction = JsonObject().apply {
            addProperty("id", "sat" + id())
            addProperty("conversationId", conversation.id)
            add("form", JsonObject().apply {
                addProperty("introduction", "How did we do?")
                add("questions", JsonArray().apply {
                    add(JsonObject().apply { addProperty("id", "q1"); addProperty("prompt", "What could we do better?"); addProperty("type", "text") })
                })
            })
        }
        conversation.satisfactions.add(satisfaction)
        publish(conversation, "CSAT", satisfaction)
        return satisfaction["id"].asString
    }

    /** The satisfaction response the customer submitted, if any. */
    fun satisfactionResponse(satisfactionId: String): JsonObject? =
        conversations.values.flatMap { it.satisfactions }.firstOrNull { it["id"].asString == satisfactionId }?.getAsJsonObject("response")

    fun agentTemplate(kind: String) {
        val template = JsonObject()
        fun action(text: String) = JsonObject().apply { addProperty("displayText", text); addProperty("value", text.lowercase()) }
        when (kind) {
            "quick-reply" -> template.apply {
                addProperty("templateType", "QUICK_REPLY"); addProperty("messageBody", "Is this about an order?")
                add("actions", JsonArray().apply { add(action("Yes")); add(action("No")) })
            }
            "list" -> template.apply {
                addProperty("templateType", "LIST"); addProperty("messageBody", "Pick a topic")
                add("actions", JsonArray().apply {
                    listOf("Orders", "Returns").forEach { title ->
                        add(JsonObject().apply { addProperty("titleText", title); addProperty("detailsText", "About $title"); addProperty("value", title.lowercase()) })
                    }
                })
            }
            "mll" -> template.apply {
                addProperty("templateType", "MLL"); addProperty("messageBody", "Choose a product")
                fun child(id: String, name: String, vararg children: JsonObject) = JsonObject().apply {
                    addProperty("id", id); addProperty("displayName", name)
                    add("children", JsonArray().apply { children.forEach { add(it) } })
                }
                add("actions", JsonObject().apply {
                    add("tree", child("root", "Products", child("phones", "Phones", child("iphone", "iPhone"), child("galaxy", "Galaxy")), child("tv", "TV")))
                })
            }
            "deflection" -> template.apply {
                addProperty("templateType", "DEFLECTION"); addProperty("messageBody", "These articles may help")
                add("actions", JsonArray().apply { add(action("That helped")); add(action("Talk to someone")) })
                add("articles", JsonArray().apply {
                    kb["articles"].asJsonArray.take(2).forEach { article ->
                        add(article.asJsonObject.deepCopy().apply { addProperty("articleId", this["id"].asString); addProperty("lang", "en_us") })
                    }
                })
            }
            else -> throw IllegalArgumentException("Unknown template $kind")
        }
        val conversation = current()
        publish(conversation, "AGENT_MESSAGE_RECEIVED", message(conversation, template["messageBody"].asString, true, template = template))
    }

    fun isDelivered(messageId: String) = conversations.values.any { messageId in it.delivered }

    fun isRead(messageId: String) = conversations.values.any { messageId in it.read }

    private fun customerMessageObjects(): List<JsonObject> = conversations.values.flatMap { c -> synchronized(c) { c.messages.toList() } }
        .filter { it["direction"].asString == "CUSTOMER" }

    fun customerMessages(): List<String> = customerMessageObjects().mapNotNull { it["body"]?.takeIf { b -> !b.isJsonNull }?.asString }

    /** The names of the files attached to the customer's messages. */
    fun customerAttachments(): List<String> =
        customerMessageObjects().flatMap { it["attachments"]?.asJsonArray?.map { a -> a.asJsonObject["name"].asString }.orEmpty() }

    fun shutdown() {
        server.shutdown()
        if (running === this) running = null
    }

    companion object {
        @Volatile
        var running: ChatServer? = null
            private set

        /**
         * Starts the server for the organisation on 127.0.0.1:443 with the certificate in the
         * key store that the system property chatserver.keystore names (the build makes it).
         */
        @Synchronized
        fun start(orgName: String = "extra"): ChatServer {
            running?.shutdown()
            val keyStoreFile = File(System.getProperty("chatserver.keystore") ?: "target/chat-server/server.p12")
            val password = "changeit".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply { keyStoreFile.inputStream().use { load(it, password) } }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
            val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            return ChatServer(orgName).apply {
                server.useHttps(ssl.socketFactory, false)
                server.dispatcher = object : Dispatcher() {
                    override fun dispatch(request: RecordedRequest): MockResponse = try {
                        this@apply.dispatch(request)
                    } catch (e: Exception) {
                        error(500, e.toString())
                    }
                }
                server.start(InetAddress.getByName("127.0.0.1"), 443)
                running = this
            }
        }
    }
}
