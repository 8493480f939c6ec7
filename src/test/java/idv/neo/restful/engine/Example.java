/*
 * Runs two calls against a MockWebServer whose dispatcher answers /busy with 503 and everything
 * else with a body echoing the Authorization and User-Agent headers it received. Both calls go
 * through a service from RestfulFactory.getService and are enqueued with a RetryableCallback. The
 * test then repeatedly advances the main looper's clock until each call has reached its final
 * response and printed it.
 */
package idv.neo.restful.engine;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import android.os.Looper;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

/**
 * A short example, run by "mvn -q test -Dtest=Example": MockWebServer plays the back end on
 * loopback, and a service from RestfulFactory calls it through RetryableCallback. Robolectric hosts
 * the Handler, whose clock is moved on here so that the retries, 35 to 140 s apart, run at once.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	interface Api {
		@GET("hello")
		Call<String> hello();

		@GET("busy")
		Call<String> busy();
	}

	@Test
	public void run() throws Exception {
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (request.getPath().equals("/busy")) {
					return new MockResponse().setResponseCode(503);
				}
				// Echoing the two headers makes the printed line show the values the credential
				// and User-Agent suppliers returned for that request.
				return new MockResponse().setBody("hello " + request.getHeader("Authorization") + ", " + request.getHeader("User-Agent"));
			}
		});
		ArrayList<Converter.Factory> converters = new ArrayList<>();
		converters.add(ScalarsConverterFactory.create());
		// RestfulFactoryTest turns debug logging on by passing true where false is passed here,
		// and expects a timeout of 30 to be raised to 120 s.
		Api api = RestfulFactory.getService(server.url("/").toString(), false, 30, () -> "Bearer demo", () -> "Example/1.0", converters, null, Api.class);

		ShadowLog.stream = System.out;
		// One count per call, taken only in onFinalResponse, so a retried 503 counts once and only
		// after its last attempt.
		CountDownLatch done = new CountDownLatch(2);
		enqueue(api.hello(), done);
		enqueue(api.busy(), done);
		// The short await keeps the loop moving; each pass idles the main looper 35 s of shadow
		// time, so the 140 s retry needs four passes.
		while (!done.await(100, TimeUnit.MILLISECONDS)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
		}
		server.shutdown();
	}

	private static void enqueue(Call<String> call, CountDownLatch done) {
		call.enqueue(new RetryableCallback<String>(call) {
			@Override
			public void onFinalResponse(Call<String> call, Response<String> response) {
				// Prints the path and status code, then the body on success or the status message
				// otherwise.
				System.out.println(call.request().url().encodedPath() + " -> " + response.code() + " " + (response.isSuccessful() ? response.body() : response.message()));
				done.countDown();
			}
		});
	}
}
