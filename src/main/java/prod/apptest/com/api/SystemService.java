/*
 * Declares two GET calls for Retrofit, both tagged ModuleId COMM3: a domain-route lookup by device
 * code and agent name, parsed from JSON into a wrapped DomainRoute, and a ping returning the raw
 * body.
 */
package prod.apptest.com.api;

import okhttp3.ResponseBody;

import prod.apptest.com.api.modal.DomainRoute;
import prod.apptest.com.api.modal.JsonResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface SystemService {
    @GET("/wps/system/domainRoute")
    @Headers({
            "ModuleId: COMM3",
            "Accept: application/json"
    })
    Call<JsonResponse<DomainRoute>> getDomainRoute(
            @Query("device") Integer device, @Query("agentName") String agentName);

    @GET("/wps/system/test/ping")
    @Headers({
            "ModuleId: COMM3"
    })
    Call<ResponseBody> ping();
}
