/*
 * Builds Retrofit instances and typed service proxies, each over a newly built OkHttp client.
 * Every getService and getRetrofit overload ends in getRetrofitBuilder, passing null for options
 * it does not take. That method sets the base URL and client, then adds the converter and call
 * adapter factories. getNewHttpClient assembles the client from optional body logging, credential
 * handling, a User-Agent override and a Content-Type authenticator, with timeouts no shorter than
 * DEFAULT_TIMEOUT seconds. The three nested interfaces are queried each time a value is needed,
 * not once when the client is built.
 */
package idv.neo.restful.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;

public abstract class RestfulFactory {
	
	private static final String TAG = "RestfulFactory";

	/**
	 * Lower bound in seconds for the read, write and connect timeouts; a smaller timeout argument
	 * is raised to it.
	 */
	public static final int DEFAULT_TIMEOUT = 120;

	/**
	 * Creates the service proxy through getRetrofit, so the client gets no User-Agent override, no
	 * Content-Type authenticator and no call adapter factories.
	 */
	public static <S> S getService(String url, boolean isdebug, int timeout, CredentialProvider provider, ArrayList<Converter.Factory> converterfactorys, Class<S> serviceClass) {
		return getRetrofit(url, isdebug, timeout, provider, null, converterfactorys, null).create(serviceClass);
	}
	
	public static <S> S getService(String url, boolean isdebug, int timeout, CredentialProvider provider, ArrayList<Converter.Factory> converterfactorys, ArrayList<CallAdapter.Factory> callAdapterfactorys, Class<S> serviceClass) {
		return getRetrofit(url, isdebug, timeout, provider, null, converterfactorys, callAdapterfactorys).create(serviceClass);
	}
	
	public static <S> S getService(String url, boolean isdebug, int timeout, CredentialProvider provider, UserAgent useragent, ArrayList<Converter.Factory> converterfactorys, ArrayList<CallAdapter.Factory> callAdapterfactorys, Class<S> serviceClass) {
		return getRetrofit(url, isdebug, timeout, provider, useragent, converterfactorys, callAdapterfactorys).create(serviceClass);
	}
	
	public static <S> S getService(String url, boolean isdebug, int timeout, CredentialProvider provider, UserAgent useragent, ContentType contenttype, ArrayList<Converter.Factory> converterfactorys, ArrayList<CallAdapter.Factory> callAdapterfactorys, Class<S> serviceClass) {
		return getRetrofit(url, isdebug, timeout, provider, useragent, contenttype, converterfactorys, callAdapterfactorys).create(serviceClass);
	}
	
	public static Retrofit getRetrofit(String url, boolean isdebug, int timeout, CredentialProvider provider, ArrayList<Converter.Factory> converterfactorys) {
		return getRetrofitBuilder(url, isdebug, timeout, provider, null, null, converterfactorys, null).build();
	}
	
	public static Retrofit getRetrofit(String url, boolean isdebug, int timeout, CredentialProvider provider, UserAgent useragent, ArrayList<Converter.Factory> converterfactorys) {
		return getRetrofitBuilder(url, isdebug, timeout, provider, useragent, null, converterfactorys, null).build();
	}

	public static Retrofit getRetrofit(String url, boolean isdebug, int timeout, CredentialProvider provider, UserAgent useragent, ArrayList<Converter.Factory> converterfactorys, ArrayList<CallAdapter.Factory> callAdapterfactorys) {
		return getRetrofitBuilder(url, isdebug, timeout, provider, useragent, null, converterfactorys, callAdapterfactorys).build();
	}
	
	public static Retrofit getRetrofit(String url, boolean isdebug, int timeout, CredentialProvider provider, UserAgent useragent, ContentType contenttype, ArrayList<Converter.Factory> converterfactorys, ArrayList<CallAdapter.Factory> callAdapterfactorys) {
		return getRetrofitBuilder(url, isdebug, timeout, provider, useragent, contenttype, converterfactorys, callAdapterfactorys).build();
	}
	
	/**
	 * Returns the builder unbuilt, so callers can add more settings before build(). A null factory
	 * list is skipped.
	 */
	public  static Retrofit.Builder getRetrofitBuilder(String url, boolean isdebug, int timeout, CredentialProvider provider, UserAgent useragent, ContentType contenttype, ArrayList<Converter.Factory> converterfactorys, ArrayList<CallAdapter.Factory> callAdapterfactorys) {

		 Retrofit.Builder retrofit =  new Retrofit.Builder()
				.baseUrl(url)
				.client(getNewHttpClient(isdebug, timeout, provider, useragent, contenttype));
		 
		 if (converterfactorys != null) {
			 // Factories are added in list order, and Retrofit tries them in the order added, so
			 // the first one that handles a type wins.
			 for (Converter.Factory factory : converterfactorys) {
				 retrofit.addConverterFactory(factory);
			 }
		 }
		 
		 if (callAdapterfactorys != null) {
			 for (CallAdapter.Factory factory : callAdapterfactorys) {
				 retrofit.addCallAdapterFactory(factory);
			 }
		 }
		 return retrofit;
	}
	
	private static OkHttpClient getNewHttpClient(boolean isdebug, int timeout, CredentialProvider provider, UserAgent useragent, ContentType contenttype) {

		// A new client is built on every call, so services created separately share no connection
		// pool or settings.
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.interceptors().clear();

		if (isdebug) {
			HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
			logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);
			// This second call overrides the first, so the level is BODY, which logs headers as
			// well as bodies.
			logging.setLevel(HttpLoggingInterceptor.Level.BODY);
			builder.addNetworkInterceptor(logging);
		}

		if (provider != null) {
			// OkHttp calls this after a 401 response, and the request is sent again with the
			// credential added. If that credential was already sent again and refused, the 401
			// is returned.
			builder.authenticator(new Authenticator() {
				public Request authenticate(Route route, Response response) throws IOException {
					// If the refused request already carried the current credential, returning
					// null stops OkHttp from sending it again.
					if (provider.getCredential().equals(response.request().header("Authorization"))) {
						return null;
					}
					return response.request().newBuilder().addHeader("Authorization", provider.getCredential()).build();
				}
			});
		}
		
		if( useragent != null ) {
			// A network interceptor runs after OkHttp adds its default User-Agent. Removing that
			// header before adding the custom one leaves exactly one User-Agent value.
			builder.addNetworkInterceptor(new Interceptor() {
				@Override
				public Response intercept(Chain chain) throws IOException {
					Request originalRequest = chain.request();

					Request requestWithUserAgent = originalRequest.newBuilder()
							.removeHeader("User-Agent")
							.addHeader("User-Agent", useragent.getCustomizedUserAgent())
							.build();

					return chain.proceed(requestWithUserAgent);
				}
			});
	    }
		// The builder holds one authenticator, so when contenttype is non-null this one replaces
		// the credential authenticator set above.
		if (contenttype != null ) {
			builder.authenticator(new Authenticator() {
				public Request authenticate(Route route, Response response) throws IOException {
					// After a 401, the request is resent with this Content-Type unless it already
					// had it. If it did, null ends the retries.
					if (contenttype.getContentType().equals(response.request().header("Content-Type"))) {
						return null;
					}
					return response.request().newBuilder().header("Content-Type", contenttype.getContentType()).build();
				}
			});
		}
		
		builder
		.addNetworkInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request originalRequest = chain.request();

				if (provider != null) {
					return chain.proceed(originalRequest.newBuilder()
							.header("Authorization", provider.getCredential()).build());
				}
				return chain.proceed(originalRequest);
			}
		})
		.retryOnConnectionFailure(true)
		.readTimeout(Math.max(DEFAULT_TIMEOUT, timeout), TimeUnit.SECONDS)
		.writeTimeout(Math.max(DEFAULT_TIMEOUT, timeout), TimeUnit.SECONDS)
		.connectTimeout(Math.max(DEFAULT_TIMEOUT, timeout), TimeUnit.SECONDS);
		
		return builder.build();

	}
	
	/**
	 * Supplies the User-Agent value, read on each request.
	 */
	public interface UserAgent {
		String getCustomizedUserAgent();
	}
	
	/**
	 * Supplies the Content-Type value set on a request resent after a 401.
	 */
	public interface ContentType {
		String getContentType();
	}

	/**
	 * Supplies the Authorization header value, read on each request and on each 401.
	 */
	public interface CredentialProvider {
		String getCredential();
	}
	
}
