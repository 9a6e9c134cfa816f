/*
 * Declares the client's HTTP calls as a Retrofit interface, which ApiHelper turns into a proxy
 * whose methods each return an unexecuted Call, run with execute or enqueue. Every method takes
 * the Accept and app-version headers first, and most also send an Authorization header holding the
 * session token exactly as passed, with no prefix added. Values marked @Query are URL-encoded into
 * the query string even for POST, which then goes out with an empty body unless the method is
 * @Multipart. Gson parses each reply into the matching response class by JSON key name.
 */
package welrevio.ir.welrevio.webservice

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MultipartBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Methods without an Authorization header (login, register, resetPass, evaluateToken,
 * requestToken) need no session token and can run before one exists.
 */
interface ApiEndpointInterface {

    /**
     * Shares the init path with getActivatedCards, getLastTransactions and getAccountOverview;
     * this one sends no segment query and parses the reply as InitResponse.
     */
    @GET("init")
    fun getInit(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String
    ): Call<InitResponse>

    @GET("departments")
    fun getDepartments(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String
    ): Call<DepartmentsResponse>

    /**
     * The Int id fills the {id} segment through toString, so 42 gives tickets/42.
     */
    @GET("tickets/{id}")
    fun getTicketDetails(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Call<TicketDetailsResponse>

    @GET("profile")
    fun getProfile(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String
    ): Call<ProfileResponse>

    @GET("tickets")
    fun getTickets(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String
    ): Call<TicketsResponse>

    /**
     * Paging goes in the query: page_number 2 with page_size 20 gives
     * orders?page_number=2&page_size=20.
     */
    @GET("orders")
    fun getOrders(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("page_number") page_number: Int,
        @Query("page_size") page_size: Int
    ): Call<OrdersResponse>

    /**
     * Uses the financial path with the same paging pair as getOrders; grouped is sent as an Int,
     * not a Boolean.
     */
    @GET("financial")
    fun getTransactions(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("page_number") page_number: Int,
        @Query("page_size") page_size: Int,
        @Query("grouped") grouped: Int
    ): Call<FinancialResponse>

    /**
     * Paged like getOrders; the BlogsResponse reply carries current_page and last_page, which a
     * caller can read to choose the next page_number.
     */
    @GET("blog")
    fun getBlogs(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("page_number") page_number: Int,
        @Query("page_size") page_size: Int
    ): Call<BlogsResponse>

    /**
     * Each map entry becomes its own query pair. Retrofit throws IllegalArgumentException on a
     * null key or value when it builds the request, so every entry must be non-null even though
     * the type allows null.
     */
    @GET("order/receipt")
    fun getReceipt(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @QueryMap options: HashMap<String, Any?>
    ): Call<OrderReceiptResponse>

    /**
     * Its BankAccountsResponse reply holds cards of the same BankCardBig type that
     * getActivatedCards returns.
     */
    @GET("banks-accounts")
    fun allCards(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String
    ): Call<BankAccountsResponse>

    /**
     * Differs from getInit only by the segment query and by parsing into ActivatedCardsResponse;
     * Gson skips any reply keys that class does not declare.
     */
    @GET("init")
    fun getActivatedCards(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("segment") segment: String
    ): Call<ActivatedCardsResponse>

    /**
     * Adds limit beside segment on the init path and parses the reply as TransactionsResponse.
     */
    @GET("init")
    fun getLastTransactions(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("segment") segment: String,
        @Query("limit") limit: Int
    ): Call<TransactionsResponse>

    /**
     * Another segment variant of init, parsed as AccountOverviewResponse.
     */
    @GET("init")
    fun getAccountOverview(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("segment") segment: String
    ): Call<AccountOverviewResponse>

    @GET("notifications/all")
    fun getNotifications(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String
    ): Call<NotificationsResponse>

    /**
     * Shares its OrderDetailsResponse reply type with checkDiscount, so both can feed the same
     * handling.
     */
    @GET("order/{id}")
    fun orderDetails(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Call<OrderDetailsResponse>

    /**
     * Not the same path as getReceipt: the order id goes into the path and discount_code into the
     * query, and the reply parses as OrderDetailsResponse.
     */
    @GET("order/{id}/receipt")
    fun checkDiscount(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Query("discount_code") discount_code: String
    ): Call<OrderDetailsResponse>

    /**
     * mobile, password and token all go in the query string, with no Authorization header;
     * LoginResponse is also the reply type of register, resetPass and unlock.
     */
    @POST("auth/login")
    fun login(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Query("mobile") mobile: String,
        @Query("password") password: String,
        @Query("token") token: String
    ): Call<LoginResponse>

    /**
     * Argument order differs from login: token comes right after the headers and before mobile, so
     * positional calls must follow this order.
     */
    @POST("auth/register")
    fun register(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Query("token") token: String,
        @Query("mobile") mobile: String,
        @Query("name") name: String,
        @Query("email") email: String,
        @Query("password") password: String
    ): Call<LoginResponse>

    /**
     * Same argument order as register, with token before mobile and no name or email.
     */
    @POST("auth/reset")
    fun resetPass(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Query("token") token: String,
        @Query("mobile") mobile: String,
        @Query("password") password: String
    ): Call<LoginResponse>

    /**
     * Unlike login, the token here travels as the Authorization header and is the last argument,
     * after mobile and password.
     */
    @POST("auth/unlock")
    fun unlock(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Query("mobile") mobile: String,
        @Query("password") password: String,
        @Header("Authorization") token: String
    ): Call<LoginResponse>

    /**
     * token is a query value here, not a header; the reply is EvaluateTokenResponse, which adds
     * account_exists and error_id.
     */
    @POST("auth/evaluate/token")
    fun evaluateToken(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Query("mobile") mobile: String,
        @Query("token") token: String
    ): Call<EvaluateTokenResponse>

    /**
     * mobile and media go out as query values as given, and the reply is the generic
     * PublicResponse.
     */
    @POST("auth/request/token")
    fun requestToken(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Query("mobile") mobile: String,
        @Query("media") media: String
    ): Call<PublicResponse>

    /**
     * The token parameter is the Authorization header; the address to confirm goes as the email
     * query value.
     */
    @POST("profile/email/request/token")
    fun requestEmailToken(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("email") email: String
    ): Call<PublicResponse>

    /**
     * token is the Authorization header while tokenMini is sent as the token query value; swapping
     * the two puts the wrong value in each place.
     */
    @POST("profile/email/update")
    fun updateEmail(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("email") email: String,
        @Query("token") tokenMini: String
    ): Call<PublicResponse>

    /**
     * All five bank fields are non-null Strings, so every call sends all of them, even ones the
     * caller leaves unchanged.
     */
    @POST("profile/update")
    fun updateProfile(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("bank_name") bank_name: String,
        @Query("bank_account_owner") bank_account_owner: String,
        @Query("bank_account") bank_account: String,
        @Query("bank_card") bank_card: String,
        @Query("bank_shaba") bank_shaba: String
    ): Call<ProfileResponse>

    @POST("profile/verification/save")
    @Multipart
    fun profileVerificationSave(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("name") name: String,
        @Query("national_code") national_code: String,
        @Query("phone") phone: String,
        @Part id_card_front: MultipartBody.Part,
        @Part face_image: MultipartBody.Part
    ): Call<ProfileSaveResponse>

    /**
     * Plain POST to the same path as sendTicketWithAttach; department, subject and content all go
     * in the query and the body is empty.
     */
    @POST("tickets/create")
    fun sendTicket(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("department") department: Int,
        @Query("subject") subject: String,
        @Query("content") content: String
    ): Call<PublicResponse>

    /**
     * Same path and query values as sendTicket, but multipart, with user_attachment as the only
     * body part, which must carry its own form-data name.
     */
    @POST("tickets/create")
    @Multipart
    fun sendTicketWithAttach(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("department") department: Int,
        @Query("subject") subject: String,
        @Query("content") content: String,
        @Part user_attachment: MultipartBody.Part
    ): Call<PublicResponse>

    /**
     * The id fills the path and content goes in the query, so a long reply makes a long URL.
     */
    @POST("tickets/{id}/reply")
    fun replyTicket(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Query("content") content: String
    ): Call<PublicResponse>

    /**
     * The id is the only value sent besides the headers; the reply is PublicResponse.
     */
    @POST("tickets/{id}/seen")
    fun setTicketSeen(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Call<PublicResponse>

    /**
     * Same shape as setTicketSeen, differing only by the last path segment.
     */
    @POST("tickets/{id}/close")
    fun closeTicket(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Call<PublicResponse>

    /**
     * The id fills the path; the reply is the generic PublicResponse.
     */
    @POST("notifications/{id}/delete")
    fun deleteNotification(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Call<PublicResponse>

    /**
     * The reply is RemoveCardResponse rather than PublicResponse.
     */
    @POST("banks-accounts/{id}/remove")
    fun removeCard(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Call<RemoveCardResponse>

    /**
     * card_number is sent as a String, so leading zeros and long digit runs are kept as typed.
     */
    @POST("banks-accounts/add")
    fun addNewCard(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("card_number") card_number: String
    ): Call<AddNewCardResponse>

    /**
     * credit_card and discount_code are non-null Strings, so both are always sent; the reply
     * carries price and gateway_link in CheckoutOnlineResponse.
     */
    @POST("order/{id}/checkout/online")
    fun checkoutOnline(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Query("credit_card") credit_card: String,
        @Query("discount_code") discount_code: String
    ): Call<CheckoutOnlineResponse>

    /**
     * Takes no credit_card, unlike checkoutOnline; the reply type is CheckoutCreditResponse.
     */
    @POST("order/{id}/checkout/credit")
    fun checkoutCredit(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Query("discount_code") discount_code: String
    ): Call<CheckoutCreditResponse>

    /**
     * The only path id typed as String; Retrofit percent-encodes it, so a slash becomes %2F rather
     * than a new path segment.
     */
    @POST("notifications/{id}/update")
    fun updateNotificationStatus(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: String,
        @Query("status") status: String
    ): Call<PublicResponse>

    /**
     * Shares its path with addFundsDraft; the two differ by the extra bank_receipt and
     * payment_date query values and by the reply type.
     */
    @POST("financial/add/funds")
    fun addFundsOnline(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("payment_method") payment_method: String,
        @Query("credit_card") credit_card: String,
        @Query("price") price: String
    ): Call<AddFundsOnlineResponse>

    /**
     * Same path as addFundsOnline plus bank_receipt and payment_date, parsed into
     * AddFundsDraftResponse, which carries a DraftRequest.
     */
    @POST("financial/add/funds")
    fun addFundsDraft(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("payment_method") payment_method: String,
        @Query("credit_card") credit_card: String,
        @Query("price") price: String,
        @Query("bank_receipt") bank_receipt: String,
        @Query("payment_date") payment_date: String
    ): Call<AddFundsDraftResponse>

    /**
     * Like checkoutOnline plus bank_receipt and payment_date; discount_code comes last here.
     */
    @POST("order/{id}/checkout/draft")
    fun checkoutDraft(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Path("id") id: Int,
        @Query("credit_card") credit_card: String,
        @Query("bank_receipt") bank_receipt: String,
        @Query("payment_date") payment_date: String,
        @Query("discount_code") discount_code: String
    ): Call<CheckoutDraftResponse>

    /**
     * device_os is its own query value, options adds one query pair per entry under the same
     * non-null rule as getReceipt, and each element of files becomes one multipart body part that
     * must name itself.
     */
    @POST("order/store")
    @Multipart
    fun createOrder(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("device_os") device_os: String,
        @QueryMap options: HashMap<String, Any?>,
        @Part files: ArrayList<MultipartBody.Part>
    ): Call<CreateOrderResponse>

    /**
     * Same path and query values as createOrder, but not multipart, so it sends no file parts and
     * an empty body.
     */
    @POST("order/store")
    fun createOrderNoImg(
        @Header("Accept") accept: String,
        @Header("app-version") app_version: String,
        @Header("Authorization") token: String,
        @Query("device_os") device_os: String,
        @QueryMap options: HashMap<String, Any?>
    ): Call<CreateOrderResponse>
}
