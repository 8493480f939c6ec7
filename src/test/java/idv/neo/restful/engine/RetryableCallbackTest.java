/*
 * Checks RetryableCallback by queuing 503s or a success at a MockWebServer and enqueuing a call
 * with a Recorder. Responses arrive on OkHttp's thread, and retries are posted to Robolectric's
 * main looper, where they run only when the test advances its clock. nextRetryDelay measures each
 * posted delay and runs exactly that retry, and finals hands the final result across threads.
 * finalResponse then checks that no further retry remains scheduled.
 */
package idv.neo.restful.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import android.os.Looper;
import android.os.SystemClock;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;

@RunWith(RobolectricTestRunner.class)
public class RetryableCallbackTest {

	interface Api {
		@GET("ping")
		Call<String> ping();
	}

	/**
	 * Puts the final response or Throwable in finals; they come on OkHttp's thread.
	 */
	class Recorder extends RetryableCallback<String> {
		/**
		 * The first test shows the defaults: three retries starting at 35 s.
		 */
		Recorder(Call<String> call) {
			super(call);
		}

		/**
		 * The floor test shows values below six seconds and three retries are raised to those
		 * floors.
		 */
		Recorder(Call<String> call, int delay, int retries) {
			super(call, delay, retries);
		}

		@Override
		public void onFinalResponse(Call<String> call, Response<String> response) {
			finals.add(response);
		}

		@Override
		public void onFinalFailure(Call<String> call, Throwable t) {
			finals.add(t);
		}
	}

	private final MockWebServer server = new MockWebServer();
	/**
	 * A blocking queue is used because results come on another thread, and poll with a timeout
	 * waits for them.
	 */
	private final BlockingQueue<Object> finals = new LinkedBlockingQueue<>();
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private Call<String> ping() {
		ArrayList<Converter.Factory> converters = new ArrayList<>(Collections.singletonList(ScalarsConverterFactory.create()));
		return RestfulFactory.getService(server.url("/").toString(), false, 0, null, converters, Api.class).ping();
	}

	private void failTimes(int count) {
		for (int i = 0; i < count; i++) {
			server.enqueue(new MockResponse().setResponseCode(503));
		}
	}

	/**
	 * Waits for a request at the server and for the retry that its response posts to the main
	 * looper, runs that retry, and returns the delay it was posted with.
	 */
	private long nextRetryDelay() throws Exception {
		assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
		// Polls for up to 500 × 10 ms = 5 s; a zero time means nothing is scheduled yet.
		for (int i = 0; i < 500 && main.getNextScheduledTaskTime().isZero(); i++) {
			Thread.sleep(10);
		}
		// The scheduled time is on the uptime clock, so subtracting the current uptime gives the
		// posted delay, for example 35 000 ms for the first retry.
		long delay = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		main.idleFor(Duration.ofMillis(delay));
		return delay;
	}

	private Response<?> finalResponse() throws Exception {
		Response<?> response = (Response<?>) finals.poll(5, TimeUnit.SECONDS);
		// Zero means no retry is pending after the final result.
		assertTrue(main.getNextScheduledTaskTime().isZero());
		return response;
	}

	@Test
	public void unsuccessfulResponseIsRetriedWithDoublingDelaysThenGivenToOnFinalResponse() throws Exception {
		// Four 503s cover the original request and three retries posted at 35, 70 and 140 s, each
		// delay double the last; the fourth 503 goes to onFinalResponse.
		failTimes(4);
		Call<String> call = ping();
		call.enqueue(new Recorder(call));

		assertEquals(35_000, nextRetryDelay());
		assertEquals(70_000, nextRetryDelay());
		assertEquals(140_000, nextRetryDelay());
		assertEquals(503, finalResponse().code());
		assertEquals(4, server.getRequestCount());
	}

	@Test
	public void successfulResponseGoesStraightToOnFinalResponse() throws Exception {
		server.enqueue(new MockResponse().setBody("pong"));
		Call<String> call = ping();
		call.enqueue(new Recorder(call));

		assertEquals("pong", finalResponse().body());
		assertEquals(1, server.getRequestCount());
	}

	@Test
	public void retriesAreNeverBelowThreeAndTheDelayNeverBelowSixSeconds() throws Exception {
		failTimes(4);
		Call<String> call = ping();
		// Both arguments are under the floors, so the delays become 6, 12 and 24 s and there are
		// still three retries.
		call.enqueue(new Recorder(call, 1000, 1));

		assertEquals(6_000, nextRetryDelay());
		assertEquals(12_000, nextRetryDelay());
		assertEquals(24_000, nextRetryDelay());
		assertEquals(503, finalResponse().code());
	}

	@Test
	public void failureIsRetriedAtOnceThenGivenToOnFinalFailure() throws Exception {
		// Starting then stopping the server leaves its address with nothing listening, so every
		// connection fails.
		server.start();
		server.shutdown();
		AtomicInteger failures = new AtomicInteger();
		Call<String> call = ping();
		call.enqueue(new Recorder(call) {
			@Override
			public void onFailure(Call<String> call, Throwable t) {
				failures.incrementAndGet();
				super.onFailure(call, t);
			}
		});

		assertTrue(finals.poll(10, TimeUnit.SECONDS) instanceof IOException);
		// Four failures mean the original attempt plus three retries, none of them posted to the
		// looper.
		assertEquals(4, failures.get());
		assertTrue(main.getNextScheduledTaskTime().isZero());
	}

	@Test
	public void cancelledCallIsNotSentAgain() throws Exception {
		failTimes(4);
		Call<String> call = ping();
		// Cancelling before enqueue ends the call with an IOException before any request reaches
		// the server.
		call.cancel();
		call.enqueue(new Recorder(call));

		assertTrue(finals.poll(5, TimeUnit.SECONDS) instanceof IOException);
		assertEquals(0, server.getRequestCount());
	}
}
