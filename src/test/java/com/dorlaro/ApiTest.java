/*
 * Drives each ApiInterface endpoint through the app's Retrofit client against the ClinicServer
 * that the Clinic rule provides. Each test then checks both the HTTP result and what the server
 * recorded. The call helper enqueues requests as the app does and pumps the main looper until a
 * callback lands. It hands back the Response, so error codes such as 401, 403 and 500 stay visible
 * to the asserts.
 */
package com.dorlaro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorlaro.models.Doctors;
import com.dorlaro.models.Facility;
import com.dorlaro.models.PadRegistration;
import com.dorlaro.stubs.server.ClinicServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Every ApiInterface call through Api.getClient against the clinic server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private static final String TOKEN = "Bearer abc";
    /**
     * The rule supplies the server that setUp reads through clinic.server.
     */
    @Rule
    public final SyncTest.Clinic clinic = new SyncTest.Clinic();
    private ClinicServer server;

    @Before
    public void setUp() throws Exception {
        server = clinic.server;
    }

    /** Enqueues as the app does and idles the main looper until the callback, which must run there. */
    private static <T> Response<T> call(Call<T> call) throws InterruptedException {
        // A one-element array lets the anonymous callback store its result, because a captured
        // local must be effectively final. It ends up holding either a Response or a Throwable.
        Object[] result = new Object[1];
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> response) {
                // Retrofit on Android delivers callbacks on the main looper, so the result only
                // arrives when this loop idles it.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                result[0] = response;
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                result[0] = t;
            }
        });
        // The loop runs at most 1000 rounds of 10 ms, about ten seconds, and stops as soon as
        // either callback has stored something.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both a transport failure and a timeout, which leaves null, end the test here. HTTP error
        // codes still arrive as a Response.
        if (!(result[0] instanceof Response)) {
            throw new AssertionError("no response: " + result[0]);
        }
        @SuppressWarnings("unchecked") Response<T> response = (Response<T>) result[0];
        return response;
    }

    @Test
    public void propertyPointsEveryHostHereAndUnsetTheCodesUrlStands() {
        // While the base URL property is set, the client's host is the local server whatever URL
        // is passed. After the property is cleared, the URL given is used as is.
        // health().request() builds the request without sending it.
        assertEquals("127.0.0.1", Api.getClient(Constant.BASE_URL).health().request().url().host());
        System.clearProperty(Api.BASE_URL_PROPERTY);
        assertEquals("clinic.example", Api.getClient("https://clinic.example/").health().request().url().host());
    }

    @Test
    public void uploadKeepsTheFileAndTheNextUploadCanFail() throws Exception {
        File file = File.createTempFile("front", ".png");
        // The exact bytes written here are compared later with what the server stored.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};
        Files.write(file.toPath(), png);
        RequestBody docType = RequestBody.create(MediaType.parse("text/plain"), "PRESCRIPTION");
        RequestBody refType = RequestBody.create(MediaType.parse("text/plain"), "ENCOUNTER");
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/png"), file));

        Response<UploadPrescriptionResponse> ok = call(Api.getClient("https://clinic.example/").uploadFile(TOKEN, body, docType, refType));
        // The parsed body is serialized back to JSON, to check that the server echoed the file
        // name and the document type.
        String json = JsonConverter.convertFromObjectToString(Collections.singletonList(ok.body()));
        assertTrue(json, json.contains("\"fileName\":\"" + file.getName() + "\"") && json.contains("\"documentType\":\"PRESCRIPTION\""));
        ClinicServer.Upload kept = server.uploads().get(0);
        assertArrayEquals(png, kept.content);
        assertEquals("ENCOUNTER", kept.entityType);

        // The next upload is answered with 500 and no body. The upload count stays at 1, so the
        // failed upload is not stored.
        server.failNextUploads(1);
        Response<UploadPrescriptionResponse> failed = call(Api.getClient("https://clinic.example/").uploadFile(TOKEN, body, docType, refType));
        assertEquals(500, failed.code());
        assertNull(failed.body());
        assertEquals(1, server.uploads().size());
    }

    @Test
    public void syncKeepsPadDataUnderClinicFacilityDoctorAndNeedsAToken() throws Exception {
        PadData padData = new PadData();
        padData.setGuid("g-1");
        padData.setData("{\"lineData\":[]}");
        ApiInterface api = Api.getClient("https://api.example/");
        // The stored row is read back under the same three path values the request used.
        assertTrue(call(api.syncPadDoc(TOKEN, padData, "clinic-7", "201", "101")).isSuccessful());
        assertEquals("g-1", server.synced("clinic-7", "201", "101").get(0).get("guid").getAsString());

        // Without a token, both sync and the doctors list answer 401, and no second row is stored.
        assertEquals(401, call(api.syncPadDoc(null, padData, "clinic-7", "201", "101")).code());
        assertEquals(401, call(api.getDoctors(null, "clinic-7", "0", "10")).code());
        assertEquals(1, server.synced("clinic-7", "201", "101").size());
    }

    @Test
    public void doctorsAndFacilitiesComeInPages() throws Exception {
        ApiInterface api = Api.getClient("https://service.example/");
        // With a page size of 10, page 0 returns 10 doctors, page 1 returns the last 2, and page 2
        // returns none.
        List<Doctors> first = call(api.getDoctors(TOKEN, "clinic-7", "0", "10")).body();
        assertEquals(10, first.size());
        assertEquals(101, first.get(0).getId());
        List<Doctors> second = call(api.getDoctors(TOKEN, "clinic-7", "1", "10")).body();
        assertEquals(2, second.size());
        assertEquals("Ivan", second.get(1).getFirstName());
        assertNull(second.get(1).getLastName());
        assertTrue(call(api.getDoctors(TOKEN, "clinic-7", "2", "10")).body().isEmpty());

        List<Facility> facilities = call(api.getFacility(TOKEN, "clinic-7", "1", "10")).body();
        assertEquals(1, facilities.size());
        assertEquals("Eye Clinic", facilities.get(0).getName());
    }

    @Test
    public void padKeyIsKeptHealthAnswersLicenceIsRefused() throws Exception {
        PadRegistration registration = new PadRegistration();
        registration.setPadKey("C4:7F:51:00:12:34");
        // The server keeps the registered key, and padKeys then holds exactly that one value.
        assertTrue(call(Api.getClient(Constant.BASE_URL).registerPadkey(TOKEN, registration)).isSuccessful());
        assertEquals(Collections.singletonList("C4:7F:51:00:12:34"), server.padKeys());

        assertEquals("UP", call(Api.getClient(Constant.BASE_URL).health()).body());

        // The licence endpoint answers 403 with a null body, and the server counts the request
        // once.
        Response<String> licence = call(Api.getClient("https://backend.example/").updateLiscence(TOKEN, "GM_PAD_LICENSE_KEY", "GM_PAD"));
        assertEquals(403, licence.code());
        assertNull(licence.body());
        assertEquals(1, server.licenceRequests());
    }
}
