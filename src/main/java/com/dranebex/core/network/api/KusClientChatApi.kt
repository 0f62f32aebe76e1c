/*
 * Declares the chat server's and knowledge base's endpoints as Retrofit suspend functions. Each
 * function maps one HTTP verb and relative path, fills path and query parameters from its
 * arguments, and sends any body as the given request model. Most calls return the decoded model;
 * markAsDelivered, markRead and postPresence return nothing. Two default methods build on these
 * endpoints. uploadChatAttachmentMeta turns upload descriptions into metadata bodies and posts
 * them, which yields the upload links. uploadAttachmentOnS3 then posts one file as a multipart
 * form to one such absolute link.
 */
package com.dranebex.core.network.api

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.models.chat.KusAssistant
import com.dranebex.core.models.chat.KusChatAttachment
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusChatMessageNetworkPostBody
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.models.kb.KusKbCategory
import com.dranebex.core.models.kb.KusKnowledgeBaseConfig
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The chat server's REST API, relative to `DranebexCore.baseUrl()`. */
internal interface KusClientChatApi {
    /**
     * Retrofit leaves out a query parameter whose value is null, so a null brandId or assistantId
     * sends no filter for it.
     */
    @GET("c/v1/chat/settings")
    suspend fun getChatSettings(@Query("brandId") brandId: String?, @Query("assistantId") assistantId: String?): KusChatSetting

    /**
     * The answer is read as a flat string map; KusChatProvider looks up its "availability" key.
     */
    @GET("c/v1/chat/availability")
    suspend fun getChatAvailability(@Query("scheduleId") scheduleId: String?): Map<String, String>

    @GET("c/v1/chat/assistants/{id}")
    suspend fun getAssistant(@Path("id") assistantId: String): KusAssistant

    @GET("c/v1/chat/schedules/{id}")
    suspend fun getSchedule(@Path("id") scheduleId: String): KusSchedule

    @GET("c/v1/chat/conversations")
    suspend fun getConversations(): KusConversationList

    @GET("c/v1/chat/conversations/{id}")
    suspend fun getConversation(@Path("id") conversationId: String): KusConversation

    @POST("c/v1/chat/conversations")
    suspend fun createConversation(@Body body: KusConversationCreateBody): KusConversation

    @PUT("c/v1/chat/conversations/{id}/end")
    suspend fun endConversation(@Path("id") conversationId: String): KusConversation

    /**
     * A null timestampISO drops the timestamp parameter entirely, while pageSize is always sent.
     */
    @GET("c/v1/chat/conversations/{id}/messages/before")
    suspend fun getChatMessagesBeforeTimestamp(
        @Path("id") conversationId: String,
        @Query("timestamp") timestampISO: String?,
        @Query("pageSize") pageSize: Int,
    ): KusPage<KusChatMessage>

    /**
     * Pages by number, unlike getChatMessagesBeforeTimestamp, which pages backwards from a
     * timestamp.
     */
    @GET("c/v1/chat/conversations/{id}/messages")
    suspend fun getHistoricChatMessages(
        @Path("id") conversationId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): KusPage<KusChatMessage>

    /**
     * The ids travel as one query string, so the caller must join several ids into that single
     * value.
     */
    @PUT("c/v1/chat/conversations/{id}/delivered")
    suspend fun markAsDelivered(@Path("id") conversationId: String, @Query("messageIds") messageIds: String)

    /**
     * Unlike the delivered call, read receipts carry their message ids in a JSON body.
     */
    @PUT("c/v1/chat/conversations/{id}/read")
    suspend fun markRead(@Path("id") conversationId: String, @Body body: KusReadBody)

    @POST("c/v1/chat/messages")
    suspend fun postChatMessage(@Body body: KusChatMessageNetworkPostBody): KusChatMessage

    /**
     * The body is a JSON array with one entry per file, and the answer lists one metadata item per
     * file.
     */
    @POST("c/v1/chat/attachments")
    suspend fun postAttachmentMeta(@Body attachments: List<KusAttachmentMetaBody>): KusAttachmentMetaPage

    /**
     * The return type is nullable, so an empty response body gives null here instead of failing
     * the call.
     */
    @GET("c/v1/chat/messages/{messageId}/attachments/{attachmentId}")
    suspend fun getAttachmentDetails(@Path("messageId") messageId: String, @Path("attachmentId") attachmentId: String): KusChatAttachment?

    @Multipart
    @POST
    suspend fun postToUploadLink(@Url uploadLink: String, @Part parts: List<MultipartBody.Part>): ResponseBody

    @POST("c/v1/chat/satisfactions/{id}")
    suspend fun submitSatisfaction(@Path("id") satisfactionId: String, @Body body: KusSatisfactionNetworkPostBody): KusSatisfaction

    @GET("c/v1/chat/users/{id}")
    suspend fun getUser(@Path("id") userId: String): KusUser

    @POST("c/v1/chat/presence")
    suspend fun postPresence(@Body body: KusPresenceBody)

    @GET("c/v1/kb/settings")
    suspend fun getKnowledgeBaseSettings(): KusKnowledgeBaseConfig

    @GET("c/v1/kb/categories/{id}")
    suspend fun getKbCategory(@Path("id") categoryId: String, @Query("lang") lang: String): KusKbCategory

    @GET("c/v1/kb/articles/{id}")
    suspend fun getKbArticle(@Path("id") articleId: String, @Query("lang") lang: String, @Query("knowledgeBaseId") knowledgeBaseId: String?): KusKbArticle

    /**
     * A page's data may be null; searchArticles turns that into an empty list.
     */
    @GET("c/v1/kb/search")
    suspend fun searchKbArticles(
        @Query("term") term: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("lang") lang: String,
    ): KusPage<KusKbArticle>

    /** Asks the server for upload links of the files, in their order. */
    suspend fun uploadChatAttachmentMeta(attachments: List<KusUploadAttachment>): KusAttachmentMetaPage =
        postAttachmentMeta(attachments.map { KusAttachmentMetaBody(it.name, it.contentType, it.contentLength) })

    /** Uploads the file to its upload link with the form fields the link needs. */
    suspend fun uploadAttachmentOnS3(uploadLink: String, file: File, fields: Map<String, String>) {
        // Each form field becomes a part without a filename. The file part, named "file" and typed
        // application/octet-stream, is appended after all fields, since S3 form uploads need the
        // file last.
        val parts = fields.map { (name, value) -> MultipartBody.Part.createFormData(name, null, value.toRequestBody()) } +
            MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("application/octet-stream".toMediaType()))
        // The body is closed unread to release the connection. A non-2xx answer makes the call
        // throw an HttpException before this point.
        postToUploadLink(uploadLink, parts).close()
    }
}
