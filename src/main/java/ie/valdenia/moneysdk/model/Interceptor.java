/*
 * Wraps a Callback so that an extra listener sees each result or error before the original
 * callback receives it. interceptResult passes onError and onTimeout straight through, while
 * interceptError passes onResult and onTimeout straight through.
 */
package ie.valdenia.moneysdk.model;

public class Interceptor {
	public static interface Result<T> {
		public void onResult(T result);
	}
	
	/**
	 * For example, onResult(x) first calls interceptor.onResult(x) and then
	 * originalCallback.onResult(x); if the interceptor throws, the original callback is not
	 * called.
	 */
	public static <T> Callback<T> interceptResult(final Callback<T> originalCallback, final Result<T> interceptor) {
		return new Callback<T>() {
			@Override
			public void onResult(T result) {
				interceptor.onResult(result);
				originalCallback.onResult(result);
			};
			
			@Override
			public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
				originalCallback.onError(error, errorResponse);	
			}
			
			@Override
			public void onTimeout() {
				originalCallback.onTimeout();
			}
		};
	}
	
	/**
	 * Inside Interceptor this nested Error hides the model class of the same name, which is why
	 * the signatures spell out ie.valdenia.moneysdk.model.Error in full.
	 */
	public static interface Error {
		public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse);
	}
	
	public static <T> Callback<T> interceptError(final Callback<T> originalCallback, final Error interceptor) {
		return new Callback<T>() {
			@Override
			public void onResult(T result) {
				originalCallback.onResult(result);
			};
			
			@Override
			public void onError(ie.valdenia.moneysdk.model.Error error, ErrorResponse errorResponse) {
				interceptor.onError(error, errorResponse);
				originalCallback.onError(error, errorResponse);	
			}
			
			@Override
			public void onTimeout() {
				originalCallback.onTimeout();
			}
		};
	}
}
