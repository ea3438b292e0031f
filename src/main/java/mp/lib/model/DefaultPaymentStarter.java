/*
 * Decides where a payment's PaymentBundle comes from and reports it through a PaymentCallback.
 * start first rejects airplane mode. If the widget path is enabled and the device is unrestricted
 * and online, it answers at once with a widget bundle; otherwise ServiceFetcher fetches the bundle
 * asynchronously. On a fetch error, the listed PaymentException codes are passed straight through.
 * Other errors fall back to the bundle stored by RemoteFetcher and, when that load fails with code
 * 4, to OfflineFetcher's XML for the current operator code. Context, service and product ids are
 * kept in fields so the asynchronous callback can build those fetchers.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.HashMap;

import mp.Analytics;
import mp.lib.DeviceUtils;
import mp.lib.LogConfig;
import mp.lib.Logger;
import mp.lib.PaymentException;
import mp.lib.ServiceFetcher;

public final class DefaultPaymentStarter implements PaymentStarter {
	private PaymentCallback callback;
	private Context context;
	private String serviceId;
	private String productId;

	public DefaultPaymentStarter() {
	}

	@Override
	public final void setCallback(PaymentCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void start(final Context context, final String serviceId, final String productId, String param) {
		this.context = context;
		this.serviceId = serviceId;
		this.productId = productId;
		// With no callback there is nowhere to report a result, so nothing is fetched, although
		// the fields above are already set.
		if (callback == null) {
			Logger logger = LogConfig.logger;
			return;
		}

		boolean airplaneModeEnabled;
		// The airplane mode setting moved to Settings.Global at API 17, so older devices read
		// Settings.System; a missing value defaults to 0, which means off.
		if (Build.VERSION.SDK_INT < 17) {
			airplaneModeEnabled = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			airplaneModeEnabled = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		if (airplaneModeEnabled) {
			callback.onError(new PaymentException(true, -72, "Airplane mode is enabled."));
			return;
		}

		if (Widget.enabled && !DeviceUtils.isRestricted(context) && DeviceUtils.isOnline(context)) {
			callback.onSuccess(Widget.createBundle(serviceId, productId));
			return;
		}

		DeviceUtils.getOperatorCode(context);

		ServiceFetcher paymentRequest = new ServiceFetcher(context);
		paymentRequest.fetch(new PaymentCallback() {
			@Override
			public final void onSuccess(PaymentBundle plugin) {
				if (callback != null) {
					callback.onSuccess(plugin);
				}
			}

			@Override
			public final void onError(final IOException exception) {
				if (callback != null) {
					if (exception instanceof PaymentException) {
						// Only these codes reach the caller unchanged. Any other PaymentException
						// code, for example 4, falls through to the stored-bundle fallback below.
						switch (((PaymentException) exception).getErrorCode()) {
							case -9:
							case 1:
							case 2:
							case 3:
							case 5:
							case 6:
							case 7:
							case 8:
							case 31:
							case 32:
							case 51:
							case 71:
							case 72:
								callback.onError(exception);
								return;
						}
					} else {
						// Errors that are not PaymentException are recorded in analytics by class
						// name, then also go to the fallback.
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("Exception", exception.getClass().toString());
						Analytics.logEvent("Fetching failed (not FortumoException)", params);
						new StringBuilder("onServiceFetchFailure: ").append(exception.getClass().toString());
						Logger logger = LogConfig.logger;
					}

					// Fall back to the stored bundle, then to the offline XML
					RemoteFetcher fetcher = new RemoteFetcher(DefaultPaymentStarter.this.context,
							DefaultPaymentStarter.this.serviceId, DefaultPaymentStarter.this.productId);
					try {
						PaymentBundle storedBundle = fetcher.load();
						if (storedBundle != null) {
							// A stored bundle of type 1 or 4 cannot be used offline. In that case
							// the caller gets error -74 instead of the bundle.
							if ((storedBundle.getType() == 1 || storedBundle.getType() == 4)
									&& !DeviceUtils.isOnline(DefaultPaymentStarter.this.context)) {
								callback.onError(new PaymentException(true, -74, "An internet connection is required to do the payment."));
								return;
							}
							Analytics.log("Fetching failed, using stored bundle");
							callback.onSuccess(storedBundle);
							return;
						} else {
							// A null stored bundle ends here with neither onSuccess nor onError
							// called.
							return;
						}
					} catch (PaymentException e) {
						// Only code 4 from loading the stored bundle leads on to the offline XML;
						// any other code is reported as it is.
						if (e.getErrorCode() == 4) {
							try {
								OfflineFetcher offlineFetcher = new OfflineFetcher(DefaultPaymentStarter.this.context,
										DefaultPaymentStarter.this.serviceId, DefaultPaymentStarter.this.productId);
								PaymentBundle plugin = offlineFetcher.load(DeviceUtils.getOperatorCode(DefaultPaymentStarter.this.context));
								if (plugin != null) {
									if (callback != null) {
										callback.onSuccess(plugin);
									}
								} else {
									// An offline load that yields no bundle deletes that offline
									// data before error -2 is reported.
									offlineFetcher.delete();
									if (callback != null) {
										callback.onError(new PaymentException(true, -2, "Offline xml is not valid or does not exist."));
									}
								}
							} catch (PaymentException offlineError) {
								if (callback != null) {
									// Any PaymentException from the offline path is replaced by
									// error -2 with the message "no network".
									callback.onError(new PaymentException(true, -2, "no network"));
								}
							}
						} else if (callback != null) {
							callback.onError(e);
						}
					}
				}
			}
		}, serviceId, productId, param);
	}

	/**
	 * Receives a fetched bundle, or the IOException that ended the fetch.
	 */
	public interface PaymentCallback {
		void onSuccess(PaymentBundle bundle);

		void onError(IOException e);
	}
}
