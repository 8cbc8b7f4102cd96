/*
 * Declares the backend's HTTP endpoints for taxi services, fares, payments, messages, promos and
 * account data as a Retrofit service interface. Retrofit generates the implementation, builds each
 * request from the annotations, and converts each reply into the data model type named in the
 * signature. There are two calling styles. Methods returning Call do nothing until the caller
 * executes or enqueues them, and each Call object runs only once. Suspend methods returning
 * Response run inside a coroutine and return normally on an HTTP error status, with isSuccessful
 * false and the errorBody filled in; they throw only on transport failure. The interface holds no
 * state of its own.
 */
package com.fenroLix.apijson

import com.fenroLix.datamodel.AddPaymentRequest
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.datamodel.Balance
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.FareResponse
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.GeocodeSearchResult
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.MessagesList
import com.fenroLix.datamodel.MetaType
import com.fenroLix.datamodel.Movement
import com.fenroLix.datamodel.NativePayment
import com.fenroLix.datamodel.NearestTaxi
import com.fenroLix.datamodel.PaymentsAvailable
import com.fenroLix.datamodel.PaymentsAvailableForCustomer
import com.fenroLix.datamodel.RechargePayment
import com.fenroLix.datamodel.RegistrationData
import com.fenroLix.datamodel.ReplyMessage
import com.fenroLix.datamodel.ResponseAudioChat
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.Service
import com.fenroLix.datamodel.ServiceApplication
import com.fenroLix.datamodel.ServiceCacelated
import com.fenroLix.datamodel.ServiceDetail
import com.fenroLix.datamodel.SessionPayToken
import com.fenroLix.datamodel.TicketResponse
import com.fenroLix.datamodel.Token
import com.fenroLix.datamodel.UrlPayment
import com.fenroLix.datamodel.maps.DirectionsResponse
import com.fenroLix.datamodel.maps.PositionsResponse
import com.fenroLix.datamodel.parameters.AuthenticationRequest
import com.fenroLix.datamodel.parameters.ConfirmationRequest
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters
import com.fenroLix.datamodel.parameters.LoginFacebookRequest
import com.fenroLix.datamodel.promo.RequestProfilePlus
import com.fenroLix.datamodel.promo.ResponseDetailPromo
import com.fenroLix.datamodel.promo.ResponseProfilePlus
import com.fenroLix.datamodel.promo.ResponsePromo

import java.util.ArrayList

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Paths starting with a slash resolve against the host root of the base URL. Paths without one,
 * such as account/balance/{id}, messages, promo/{id} and customer/plus_club, resolve against the
 * base URL's own path. Both forms appear here, so a base URL that includes a path segment sends
 * these two groups to different places.
 */
interface ApiClient {
    /**
     * Coordinates travel as strings, so the caller decides their formatting. All three keys are
     * non-null and always sent.
     */
    @GET("/taxis/nearest")
    fun getTaxiNearest(@Query("agrupacion_id") agrupacion_id: String,
                       @Query("latitude") lat: String,
                       @Query("longitude") lng: String): Call<NearestTaxi>

    /**
     * A null near coordinate drops only its own key. If latitud is 40.4 and longitude is null, the
     * request carries near[latitude]=40.4 but no longitude key. If both are null, the search has
     * no near point at all.
     */
    @GET("/geocode/search")
    fun geocodeSearch(@Query("address") address: String,
                      @Query("near[latitude]") latitud: Double?,
                      @Query("near[longitude]") longitude: Double?,
                      @Query("extras") extras: Boolean): Call<GeocodeSearchResult>

    /**
     * The reverse lookup is sent as a POST whose body is the serialized parameter object, not as
     * query keys.
     */
    @POST("/geocode/reverse")
    fun geocodeReverse(@Body jsonWithQuery: GeocodeReverseParameters): Call<GeoResponse>


    /**
     * The four Double values are always sent through toString, so 40.4 goes out as 40.4. The
     * agrupacion_id key is omitted when it is null.
     */
    @GET("/fares/get")
    fun getFare(@Query("origin[latitude]") originLat: Double,
                @Query("origin[longitude]") originLong: Double,
                @Query("destination[latitude]") destLat: Double,
                @Query("destination[longitude]") destLong: Double,
                @Query("agrupacion_id") agrupacion_id: String?): Call<FareResponse>

    /**
     * The created Service comes back in the reply, and its id is what the {id} paths below expect.
     */
    @POST("/services")
    fun createService(@Body requestService: ServiceApplication): Call<Service>

    /**
     * Path values are URL-encoded before substitution, so an id containing a slash becomes %2F
     * rather than an extra segment.
     */
    @PUT("/service/{id}/confirm")
    fun confirmService(@Path("id") idService: String): Call<Service>

    /**
     * The limit key is always sent. A null offset omits the key, which requests from the start of
     * the list.
     */
    @GET("/services")
    fun seviceList(@Query("limit") limit: Int,
                   @Query("offset") offset: String?): Call<ArrayList<Service>>

    /**
     * Returns a single Service object, while the in_process_list variant below returns a List of
     * them.
     */
    @GET("/services/in_process")
    fun seviceInProgress(): Call<Service>

    @GET("/services/in_process_list")
    fun serviceInProcessList(): Call<List<Service>>

    @GET("/services/scheduled")
    fun scheduleServices(): Call<ArrayList<Service>>

    /**
     * Deleting passes the token as a query key, whereas sending it at the same path uses a JSON
     * body.
     */
    @DELETE("/customer/fcm_token")
    fun deleteToken(@Query("token") token: String): Call<Message>

    @PUT("/customer/fcm_token")
    fun sendToken(@Body token: Token): Call<Message>

    /**
     * This is a suspend call without a leading slash, so the path is resolved relative to the base
     * URL's path.
     */
    @GET("account/balance/{id}")
    suspend fun getBalance(@Path("id") id: String): Response<Balance>

    /**
     * The locale key is required. A null latitude or longitude omits that key.
     */
    @GET("/configuration/{permalink}")
    fun configuration(@Path("permalink") permalink: String,
                      @Query("locale") locale: String,
                      @Query("latitude") latitude: Double?,
                      @Query("longitude") longitude: Double?): Call<ConfigurationApp>

    @FormUrlEncoded
    @PUT("/service/{id}/cancel")
    fun cancelService(@Path("id") idService: String,
                      @Field("reason") reasonKey: String): Call<ServiceCacelated>

    @GET("/payments/available")
    fun getPaymentsAvailable(@Query("servicio_id") id: String): Call<PaymentsAvailable>

    /**
     * These payment calls name their coordinate keys lat and lng, not latitude and longitude.
     */
    @GET("/payments/available_for_agrupation")
    fun getPaymentsAvailableForAgrupation(@Query("agrupacion_id") agrupacion_id: String,
                                          @Query("lat") lat: String,
                                          @Query("lng") lng: String): Call<PaymentsAvailable>

    /**
     * The only_cards value is sent as the text true or false.
     */
    @GET("/customer/payment_methods")
    fun getPaymentsAvailableForCustomer(@Query("agrupacion_id") agrupacion_id: String,
                                        @Query("lat") lat: String,
                                        @Query("lng") lng: String,
                                        @Query("only_cards") only_cards:Boolean): Call<PaymentsAvailableForCustomer>

    /**
     * The reply uses the same type as the customer payment list, so callers can refresh that list
     * straight from it.
     */
    @PUT("/customer/payment_method")
    fun addPaymentMethod(@Body addPaymentRequest: AddPaymentRequest): Call<PaymentsAvailableForCustomer>

    @GET("/customer/recharge_methods/{agrupacion_id}")
    suspend fun getRechagePayments(@Path("agrupacion_id") agrupacion_id: String): Response<ArrayList<RechargePayment>>

    @GET("/service/{id}/detail")
    fun serviceDetail(@Path("id") idService: String): Call<ServiceDetail>

    @GET("/service/{id}")
    fun serviceStatus(@Path("id") idService: String): Call<Service>

    @GET("/service/{id}/positions")
    fun getPositions(@Path("id") idService: String): Call<PositionsResponse>

    /**
     * An HTTP error status, such as a rejected signup, comes back as a Response with isSuccessful
     * false instead of throwing.
     */
    @POST("/customer/signup")
    suspend fun signup(@Body data: RegistrationData): Response<Client>

    @POST("/customer/facebook_login")
    suspend fun loginFacebook(@Body body:LoginFacebookRequest): Response<Client>

    @POST("/authenticate")
    fun login(@Body data: AuthenticationRequest): Call<Client>

    @GET("/token/valid")
    fun validToken(): Call<Client>

    /**
     * Both bounds are non-null here and always sent. For optional bounds, see getMovementsPage.
     */
    @GET("/account/movements/{id}")
    fun getMovements(
        @Path("id") accountId: String,
        @Query("newer_than") newerThan: String,
        @Query("older_than") olderThan: String
    ): Call<ArrayList<Movement>>

    /**
     * The name part is required. A null avatar part is skipped, so the profile update then carries
     * only the name.
     */
    @PUT("/customer/update_profile")
    @Multipart
    fun updateProfile(@Part("name") name: RequestBody,
                      @Part avatar: MultipartBody.Part? ): Call<Client>

    /**
     * Resending the code and confirming both post the same request type, to different paths.
     */
    @POST("/customer/resend_activation_code")
    fun resendCode(@Body data: ConfirmationRequest): Call<ResponseModel>

    @POST("/customer/confirm")
    fun confirm(@Body data: ConfirmationRequest): Call<Client>



    /**
     * A raw RequestBody bypasses the converter, so the body and its content type are sent exactly
     * as the caller built them.
     */
    @POST("/favorites")
    fun createFavorite(@Body favorite: RequestBody):Call<Message>

    /**
     * Like deleteFavorite, this is a suspend call. Callers check the Response status instead of
     * catching HTTP errors.
     */
    @PUT("/favorite/{id}")
    suspend fun updateFavorite(@Path("id") idFavorite: String,@Body favorite: RequestBody):Response<Message>

    @DELETE("/favorite/{id}")
    suspend fun deleteFavorite(@Path("id") idFavorite: String):Response<Message>

    /**
     * Both fields are required and travel in a form-encoded body.
     */
    @FormUrlEncoded
    @POST("/customer/recover_password")
    fun recoverPassword(@Field("email") email: String,
                        @Field("agrupacion_id") agrupacion_id: String):Call<ResponseModel>

    /**
     * The stars value travels as a query key on a POST that has no body.
     */
    @POST("/service/{id}/rate")
    fun rate(@Path("id") idService: String,@Query("stars") stars:Int) :Call<Message>


    @GET("/favorites")
    suspend fun getFavorites():Response<ArrayList<Favorite>>

    @GET("/last_addresses")
    suspend fun getLastAddresses():Response<ArrayList<LastAddresses>>

    @GET("/account/info")
    suspend fun getInfoHelp():Response<ArrayList<MetaType>>


    /**
     * The message id is substituted into the path and URL-encoded.
     */
    @GET("/message/{id}")
    fun getMessageDetails(@Path("id") idMessages: String):Call<Messages>

    /**
     * The path has no leading slash, and a null offset omits the key so the first page is fetched.
     */
    @GET("messages")
    fun getMessagesListing(@Query("offset") offset: String?):Call<MessagesList>

    @PUT("/message/{id}/readed")
    fun putMessageReaded(@Path("id") idMessages: String):Call<ResponseModel>

    @DELETE("/message/{id}")
    fun deleteMessage(@Path("id") idMessages: String):Call<ResponseModel>

    /**
     * The service id is sent as the form field named id.
     */
    @FormUrlEncoded
    @POST("/payments/redsys/dummy")
    fun redsysDummy(@Field("id") servicioId: String):Call<NativePayment>

    @FormUrlEncoded
    @POST("/payments/redsys/process_response_ws")
    fun processResponseWS(@Field("response") response: String):Call<NativePayment>

    /**
     * This posts to the same relative messages path that the listing reads from.
     */
    @POST("messages")
    fun replyMessage(@Body replyMessage: ReplyMessage):Call<Messages>


    /**
     * A null servicio_id or promo_id part is left out of the multipart body. Each non-null entry
     * of files becomes its own part, so a null array sends no files.
     */
    @Multipart
    @POST("/support_ticket")
    fun sendReport(@Part("support_ticket[subject]")subject: RequestBody,
                   @Part("support_ticket[content]") content: RequestBody,
                   @Part("support_ticket[servicio_id]") servicio_id:RequestBody?,
                   @Part("support_ticket[promo_id]") promo_id:RequestBody?,
                   @Part files: Array<out MultipartBody.Part?>?): Call<TicketResponse>


    /**
     * Tag ids go in the query string even though the rest is multipart. The list ["3","7"]
     * produces tag_ids[]=3&tag_ids[]=7, and a null list adds nothing. The front_banner part is
     * required.
     */
    @Multipart
    @POST("/promo")
    fun postPromo(@Part("description") description: RequestBody,
                  @Part("discount") discount: RequestBody,
                  @Part("begins_at") begins_at: RequestBody,
                  @Part("ends_at") ends_at: RequestBody,
                  @Query("tag_ids[]") tag_ids: ArrayList<String>?,
                  @Part front_banner: MultipartBody.Part,
                  @Part banners: Array<MultipartBody.Part?>
    ): Call<ResponseDetailPromo>


    /**
     * Unlike postPromo, front_banner may be null, which skips the part. The delete_banner list
     * repeats as query keys in the same way as tag_ids.
     */
    @Multipart
    @PUT("promo/{id}")
    fun updatePromo(@Path("id") id_promo: String,
                    @Part("description") description: RequestBody,
                    @Part("discount") discount: RequestBody,
                    @Part("begins_at") begins_at: RequestBody,
                    @Part("ends_at") ends_at: RequestBody,
                    @Query("delete_banner[]") delete_banner: ArrayList<String>?,
                    @Query("tag_ids[]") tag_ids: ArrayList<String>?,
                    @Part front_banner: MultipartBody.Part?,
                    @Part banners : Array<MultipartBody.Part?>
    ): Call<ResponseDetailPromo>

    @GET("/promo/{id}")
    fun getDetailPromo(@Path("id") id_promo: String):Call<ResponseDetailPromo>

    /**
     * Both limit and offset are non-null here, so offset is always sent.
     */
    @GET("/customer/promos")
    fun getCustomerPromos(@Query("limit") limit: Int,
                          @Query("offset") offset: String):Call<ResponsePromo>

    @GET("/payments/ecollect/get_session_token/{id}")
    fun getSessionToken(@Path("id") id: String):Call<SessionPayToken>


    /**
     * All eight values are non-null and travel as form fields in a POST body, including limit,
     * which is sent through toString.
     */
    @FormUrlEncoded
    @POST("/promos")
    fun getPromos(@Field("agrupacion_id") agrupacion_id: String,
                  @Field("limit") limit: Int,
                  @Field("offset") offset: String,
                  @Field("tags") tags:String,
                  @Field("distance") distance:String,
                  @Field("order") order: String,
                  @Field("latitude") latitude: String,
                  @Field("longitude") longitude: String):Call<ResponsePromo>


    /**
     * The plain String body is serialized by whatever converter the Retrofit instance has
     * registered for String.
     */
    @PUT("/payments/ecollect/update_credentials")
    fun updateEcollectCredentials(@Body credentials: String): Call<SessionPayToken>


    @PUT("/customer/renew_privacy")
    fun renewPrivacy():Call<ResponseModel>

    /**
     * The amount is passed as a string, so the caller controls its number formatting.
     */
    @FormUrlEncoded
    @POST("/customer/transfer_credit")
    fun sendTransfer(@Field("agrupacion_id") id: String,
                     @Field("amount") amount: String,
                     @Field("recipient") recipient: String): Call<ResponseModel>

    /**
     * Deleting and setting the default method take the same four keys. Both return the refreshed
     * payment method list.
     */
    @DELETE("/customer/payment_method")
    fun deleteDefaultPaymentMethod(@Query("id") idMethod: String,
                                   @Query("agrupacion_id") agrupacion_id: String,
                                   @Query("lat") lat: String,
                                   @Query("lng") lng: String): Call<PaymentsAvailableForCustomer>

    @PUT("/customer/default_payment_method")
    fun setDefaultPaymentMethod(@Query("id") idMethod: String,
                                @Query("agrupacion_id") agrupacion_id: String,
                                @Query("lat") lat: String,
                                @Query("lng") lng: String): Call<PaymentsAvailableForCustomer>


    @DELETE("promo/{id}")
    fun deletePromo(@Path("id") id_promo: String):Call<ResponseModel>

    /**
     * The fixed query applicable=true is part of the relative URL, so this method takes no
     * parameters.
     */
    @GET("/customer/promos?applicable=true")
    fun getDiscountPromos():Call<ResponsePromo>

    /**
     * This is one of three sendToGateway overloads. Each of the three path values is encoded as a
     * single segment. A tip of 1.5f goes out as tip=1.5.
     */
    @GET("/payments/redsys/send_to_gateway/{servicio}/{idService}/{paymentId}")
    fun sendToGateway(@Path("servicio") first: String,
                      @Path("idService") second: String,
                      @Path("paymentId") paymentId: String,
                      @Query("tip") tip: Float): Call<NativePayment>

    /**
     * An absolute url replaces the base URL entirely, and a relative one is resolved against it.
     * The tip key is appended in either case.
     */
    @GET
    fun sendToGateway(@Url url: String, @Query("tip") tip: Float): Call<NativePayment>

    /**
     * This suspend overload sends no tip key.
     */
    @GET
    suspend fun sendToGateway(@Url url: String): Response<NativePayment>

    /**
     * The value passed as tip goes out under the query key amount, as an Int.
     */
    @GET
    suspend fun getUrlPrepaidPayment(@Url url: String, @Query("amount") tip: Int): Response<UrlPayment>

    @GET
    @Streaming
    suspend fun downloadAudioChat(@Url urlFile: String): Response<ResponseBody>

    @PUT("/customer/request_remove_account")
    fun deleteUSer(): Call<ResponseModel>

    /**
     * With encoded=false, Retrofit percent-encodes reserved characters in the value before adding
     * it to the query.
     */
    @Headers("Content-Type:application/x-www-form-urlencoded; charset=utf-8")
    @GET("customer/available/telefono")
    fun phoneAvailable(@Query(value = "value", encoded = false) telefono: String) : Call<ResponseModel>

    /**
     * The email value is percent-encoded in the same way as the phone check above.
     */
    @GET("customer/available/email")
    fun emailAvailable(@Query(value = "value", encoded = false) email: String) : Call<ResponseModel>

    @GET("/chat/audio/{id}/upload_url")
    fun getUrlAudioChat(@Path("id") id:String): Call<ResponseAudioChat>


    /**
     * Retrofit writes parts in parameter order. S3-style POST uploads accept only fields that come
     * before the file, so the file part must stay last.
     */
    @Multipart
    @POST
    fun uploadAudioChat(@Url url: String,
                        @Part("key") key: RequestBody,
                        @Part("x-amz-storage-class")  stoarage: RequestBody,
                        @Part( "acl") acl: RequestBody,
                        @Part("policy")  policy: RequestBody,
                        @Part("x-amz-credential") cred: RequestBody,
                        @Part("x-amz-algorithm") algoritmo: RequestBody,
                        @Part("x-amz-date")  date: RequestBody,
                        @Part("x-amz-security-token")   token: RequestBody,
                        @Part("x-amz-signature") sig: RequestBody,
                        @Part file : MultipartBody.Part
        ): Call<ResponseModel>

    /**
     * A null bound omits its key. With newerThan null and olderThan set, only older_than is sent.
     */
    @GET("/account/movements/{id}")
    suspend fun getMovementsPage(
        @Path("id") id: String,
        @Query("newer_than") newerThan: String?,
        @Query("older_than") olderThan: String?
    ): Response<ArrayList<Movement>>

    @POST("/service/{id}/call_taxi")
    fun callTaxi(@Path("id") id_service: String):Call<Message>

    /**
     * Every filter except accounting may be null and is then omitted. The key sent is
     * agrupation_id, so values must match that spelling rather than the agrupacion_id key used by
     * fares and payments.
     */
    @GET("/agrupations/search")
    fun agrupationsSearch(@Query("latitude") latitud: Double?,
                          @Query("longitude") longitude:Double?,
                          @Query("location_id") locationId:String?,
                          @Query("agrupation_id") agrupationId:String?,
                          @Query("accounting") accounting:Boolean):Call<ArrayList<Agrupation>>

    @GET("/agrupations/info")
    fun getAgrupation(@Query("agrupation_id") agrupationId:String):Call<Agrupation>

    /**
     * Reading and updating share the relative path customer/plus_club and return the same response
     * type.
     */
    @GET("customer/plus_club")
    fun getProfilePlus():Call<ResponseProfilePlus>

    @PUT("customer/plus_club")
    fun updateProfilePlus(@Body body: RequestProfilePlus):Call<ResponseProfilePlus>

    /**
     * Google Directions request; url is the absolute, signed directions URL.
     */
    @GET
    fun getRoute(@Url url: String): Call<DirectionsResponse>

    /**
     * SOAP request to the card gateway web service; the raw reply comes back as text.
     */
    @Headers("Content-Type: text/xml; charset=utf-8")
    @POST
    fun sendSoap(@Url url: String, @Body soap: String): Call<String>




}
