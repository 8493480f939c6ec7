/*
 * Checks RestfulFactory against a MockWebServer, one behaviour per test: the order of factories,
 * null factory lists, the headers added to each request, the single resend after a 401, debug
 * logging and the timeout floor. Each test queues canned responses, builds a service, builder or
 * Retrofit through one of the factory overloads and sends calls synchronously with execute. It
 * then reads the recorded requests back in arrival order with next(). The server is shut down
 * after every test.
 */
package idv.neo.restful.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

@RunWith(RobolectricTestRunner.class)
public class RestfulFactoryTest {

	interface Api {
		@GET("ping")
		Call<String> ping();

		@POST("echo")
		Call<String> echo(@Body String body);
	}

	/**
	 * Returning null makes Retrofit skip this factory and fall back to its built-in adapter, so
	 * instances serve only as distinct markers for the ordering check.
	 */
	static class NoAdapter extends CallAdapter.Factory {
		@Override
		public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
			return null;
		}
	}

	private final MockWebServer server = new MockWebServer();
	/**
	 * Read by the credential lambda at send time, so changing it between calls shows the supplier
	 * is asked on each request.
	 */
	private String credential = "Bearer one";

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private String url() {
		return server.url("/").toString();
	}

	private static ArrayList<Converter.Factory> scalars() {
		return new ArrayList<>(Collections.singletonList(ScalarsConverterFactory.create()));
	}

	/**
	 * Returns null if no request arrives within 5 s, so a missing request fails the test instead
	 * of blocking it.
	 */
	private RecordedRequest next() throws Exception {
		return server.takeRequest(5, TimeUnit.SECONDS);
	}

	@Test
	public void serviceCallsTheBaseUrlOverANewClientWithFactoriesInListOrder() throws Exception {
		server.enqueue(new MockResponse().setBody("pong"));
		Converter.Factory first = ScalarsConverterFactory.create(), second = ScalarsConverterFactory.create();
		CallAdapter.Factory one = new NoAdapter(), two = new NoAdapter();
		ArrayList<Converter.Factory> converters = new ArrayList<>(Arrays.asList(first, second));
		ArrayList<CallAdapter.Factory> adapters = new ArrayList<>(Arrays.asList(one, two));

		Api api = RestfulFactory.getService(url(), false, 0, null, converters, adapters, Api.class);
		assertEquals("pong", api.ping().execute().body());
		assertEquals("/ping", next().getPath());

		// The three nulls stand where getService takes the credential, User-Agent and Content-Type
		// suppliers.
		Retrofit.Builder builder = RestfulFactory.getRetrofitBuilder(url(), false, 0, null, null, null, converters, adapters);
		assertEquals(Arrays.asList(first, second), builder.converterFactories());
		assertEquals(Arrays.asList(one, two), builder.callAdapterFactories());
		// Two factory calls must not share one OkHttpClient.
		assertNotSame(builder.build().callFactory(), RestfulFactory.getRetrofit(url(), false, 0, null, converters).callFactory());
	}

	@Test
	public void nullFactoryListsAddNone() {
		Retrofit.Builder builder = RestfulFactory.getRetrofitBuilder(url(), false, 0, null, null, null, null, null);
		assertTrue(builder.converterFactories().isEmpty());
		assertTrue(builder.callAdapterFactories().isEmpty());
	}

	private void rejectTwiceThenAccept() {
		server.enqueue(new MockResponse().setResponseCode(401));
		server.enqueue(new MockResponse().setResponseCode(401));
		server.enqueue(new MockResponse());
	}

	@Test
	public void credentialIsReadPerRequestAndSentAgainAfter401() throws Exception {
		// The 401 is followed by one resend, then the third response serves the second ping.
		server.enqueue(new MockResponse().setResponseCode(401));
		server.enqueue(new MockResponse());
		server.enqueue(new MockResponse());
		Api api = RestfulFactory.getService(url(), false, 0, () -> credential, scalars(), Api.class);

		api.ping().execute();
		assertEquals("Bearer one", next().getHeader("Authorization"));
		// A single Authorization value on the resend shows the header is replaced, not added
		// twice.
		assertEquals(Collections.singletonList("Bearer one"), next().getHeaders().values("Authorization"));
		credential = "Bearer two";
		api.ping().execute();
		assertEquals("Bearer two", next().getHeader("Authorization"));

		// A credential that is rejected again gives the 401, not a loop of requests.
		rejectTwiceThenAccept();
		assertEquals(401, api.ping().execute().code());
		// Three requests came before this point, and this call adds only two: the second 401 is
		// returned and the queued 200 is never used.
		assertEquals(5, server.getRequestCount());
	}

	@Test
	public void userAgentReplacesTheDefaultOne() throws Exception {
		server.enqueue(new MockResponse());
		Api api = RestfulFactory.getService(url(), false, 0, null, () -> "Agent/1.0", scalars(), null, Api.class);

		api.ping().execute();
		// A list of one value shows the default User-Agent is replaced rather than joined.
		assertEquals(Collections.singletonList("Agent/1.0"), next().getHeaders().values("User-Agent"));
	}

	@Test
	public void contentTypeIsSetOnTheRequestSentAgainAfter401() throws Exception {
		rejectTwiceThenAccept();
		Api api = RestfulFactory.getService(url(), false, 0, null, null, () -> "application/json", scalars(), null, Api.class);

		assertEquals(401, api.ping().execute().code());
		// The first request carries no Content-Type; only the resend after the 401 does, and it
		// still stops at two requests.
		assertNull(next().getHeader("Content-Type"));
		assertEquals("application/json", next().getHeader("Content-Type"));
		assertEquals(2, server.getRequestCount());
	}

	@Test
	public void debugLogsHeadersAndBodiesOnlyWhenOn() throws Exception {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		// Captures output sent to the java.util.logging logger named after OkHttpClient, where the
		// test expects any debug logging to appear.
		Logger logger = Logger.getLogger(OkHttpClient.class.getName());
		logger.addHandler(handler);
		try {
			server.enqueue(new MockResponse().setBody("pong"));
			server.enqueue(new MockResponse().setBody("pong"));
			RestfulFactory.getService(url(), false, 0, null, scalars(), Api.class).echo("hello").execute();
			handler.flush();
			// With debug off, nothing may be logged for the same exchange.
			assertEquals("", log.toString());

			RestfulFactory.getService(url(), true, 0, null, scalars(), Api.class).echo("hello").execute();
			handler.flush();
			// These are a request header, the request body, the Content-Length of the 4-byte
			// "pong" response and that response body.
			for (String line : new String[] {"Host: ", "hello", "Content-Length: 4", "pong"}) {
				assertTrue(log.toString(), log.toString().contains(line));
			}
		} finally {
			logger.removeHandler(handler);
		}
	}

	@Test
	public void timeoutsNeverGoBelowTheDefaultAndConnectionFailuresAreRetried() {
		OkHttpClient low = (OkHttpClient) RestfulFactory.getRetrofit(url(), false, 30, null, null).callFactory();
		OkHttpClient high = (OkHttpClient) RestfulFactory.getRetrofit(url(), false, 300, null, null).callFactory();

		// Thirty seconds is raised to 120 000 ms for read, write and connect; 300 seconds stays at
		// 300 000 ms.
		assertEquals(Arrays.asList(120_000, 120_000, 120_000), Arrays.asList(low.readTimeoutMillis(), low.writeTimeoutMillis(), low.connectTimeoutMillis()));
		assertEquals(Arrays.asList(300_000, 300_000, 300_000), Arrays.asList(high.readTimeoutMillis(), high.writeTimeoutMillis(), high.connectTimeoutMillis()));
		assertTrue(low.retryOnConnectionFailure());
	}
}
