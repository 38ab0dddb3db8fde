/*
 * Declares the Retrofit contract for the clinic backend, where each method maps to one HTTP
 * endpoint and returns a Call that the caller must execute or enqueue. All calls except the health
 * probe take the access token as a per-call Authorization header. Path placeholders are filled
 * from the String arguments by annotation name, not by argument position.
 */
package com.dorlaro;

import com.dorlaro.models.Doctors;
import com.dorlaro.models.Facility;
import com.dorlaro.models.PadRegistration;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {


    /**
     * Sent as a multipart form: the file part carries its own name and content from the
     * MultipartBody.Part, while documentType and entityType go as named text parts.
     */
    @Multipart
    @POST("api/uploadFile")
     Call<UploadPrescriptionResponse> uploadFile(@Header("Authorization") String token, @Part MultipartBody.Part file, @Part("documentType") RequestBody documentType, @Part("entityType") RequestBody entityTpe);

    /**
     * padData is serialized as the request body; the three ids fill the URL segments in clinic,
     * facility, doctor order.
     */
    @POST("api/clinics/{clinicId}/facilities/{facilityId}/doctors/{docId}/padEmrCreation")
    Call<Void> syncPadDoc(@Header("Authorization") String token,@Body PadData padData, @Path("clinicId") String clinicId,
                                     @Path("facilityId") String facilityId,
                                     @Path("docId") String docId);
    /**
     * Page number and size are sent as string query parameters, so any numeric formatting is up to
     * the caller.
     */
    @GET("api/clinics/{clinicKey}/doctors")
    Call<List<Doctors>> getDoctors(@Header("Authorization") String token,
                                   @Path("clinicKey") String clinicKey,
                                   @Query("pageNumber") String pageNumber,
                                   @Query("pageSize") String size);


    /**
     * key is declared before serviceKey but binds by name, so argument order is the reverse of URL
     * order.
     */
    @GET("config/api/configurations/{serviceKey}/keys/{key}")
    Call<String> updateLiscence(@Header("Authorization") String token,
                                @Path("key") String key,
                                @Path("serviceKey") String serviceKey);


    @GET("api/clinics/{facilityKey}/facilities")
    Call<List<Facility>> getFacility(@Header("Authorization") String token,
                                   @Path("facilityKey") String facilityKey,
                                   @Query("pageNumber") String pageNumber,
                                   @Query("pageSize") String size);

    @POST("api/ePadKey")
    Call<PadRegistration> registerPadkey(@Header("Authorization") String token,
                                         @Body PadRegistration padRegistrationBody);


    /**
     * Unauthenticated endpoint whose body is returned as a String.
     */
    @GET("api/health")
    Call<String> health();
}
