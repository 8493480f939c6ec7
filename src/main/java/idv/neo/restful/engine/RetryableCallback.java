package idv.neo.restful.engine;

import android.os.Handler;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retry upon failure Callback <br>
 */
public abstract class RetryableCallback<T> implements Callback<T> {
	
	private static final String TAG = "RetryableCallback";

	// the Total retry count
	private int mTotalRetries = 3;
	// the Retry delay time
	private int mRetryDelay = 6000;
	
	private final Call<T> mCall;

	// current retry count.
	private int retryCount = 0;

	private final Handler mHandler;
	private final Runnable mRetryRunnable;

	/**
	 * Defaults: a delay argument of 7000 becomes max(6000, 7000*5) = 35000 ms, with 3 retries.
	 */
	public RetryableCallback(Call<T> call) {
		this(call, 1000*7, 3);
	}
	public RetryableCallback(Call<T> call, int totalRetries) {
		this(call,1000*7,totalRetries);
	}

	
	public RetryableCallback(Call<T> call, int retryDelay,  int totalRetries) {
		mCall = call;
		// The delay argument is multiplied by 5 with a 6000 ms floor. Retries are at least 3, so
		// passing 1 still allows 3.
		mRetryDelay = Math.max(1000*6, retryDelay*5);
		mTotalRetries = Math.max(3, totalRetries);
		// The no-argument Handler binds to the calling thread's Looper, so construct this on a
		// thread that has one. Delayed retries run on that thread.
		mHandler = new Handler();
		mRetryRunnable = this::retry;
	}

	@Override
	public void onResponse(Call<T> call, Response<T> response) {
		if (!response.isSuccessful()) {
			// retryCount is incremented before the comparison, so with 3 retries the fourth failed
			// response goes to onFinalResponse. With the defaults the delay doubles per attempt:
			// 35000, 70000, then 140000 ms.
			if (retryCount++ < mTotalRetries) {
				Log.i(TAG, "Retrying API Call -  (" + retryCount + " / " + mTotalRetries + ")");
				// retry after an exponentially growing delay
				int expDelay = (int) (mRetryDelay * Math.pow(2, Math.max(0, retryCount - 1)));
				Log.i(TAG,"delay : " + expDelay + " to Retrying  Call API ");
				mHandler.postDelayed(mRetryRunnable, expDelay);
			} else {
				onFinalResponse(call, response);
			}
		} else{
			onFinalResponse(call, response);
		  }
		}

	@Override
	public void onFailure(Call<T> call, Throwable t) {
		Log.e(TAG, "Call API onFailure get Throwable : " + t);
		// Failures share the same counter but retry at once, with no delay. A cancelled call is
		// not sent again.
		if (!call.isCanceled() && retryCount++ < mTotalRetries) {
			Log.e(TAG, "onFailure Retrying API Call -  (" + retryCount + " / " + mTotalRetries + ")");
			// retry
			retry();
		} else {
			Log.e(TAG, "Call API onFailure Retrying count full return onFinalFailure -  (" + retryCount + " / " + mTotalRetries + ")");
			onFinalFailure(call, t);

		}
	}
	
    /**
     * Called with the successful response, or with the last failed one once all retries are used.
     *
     * @param call {@link Call}
     * @param response {@link Response}
     */
	public void onFinalResponse(Call<T> call, Response<T> response) {
	}
	/**
     * Called when the call still fails after all retries are used.
     *
     * @param call {@link Call}
     * @param t {@link Throwable}
     */
	public void onFinalFailure(Call<T> call, Throwable t) {
	}
	
	private void retry() {
		// A Retrofit Call runs only once, so each retry enqueues a clone with this same callback,
		// which keeps the count.
		mCall.clone().enqueue(this);
	}

}
