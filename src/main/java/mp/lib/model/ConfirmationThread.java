/*
 * Runs one SMS payment on its own thread. It marks the request as state 1, then validates and
 * saves it under the request's lock, sends the SMS through the plugin and passes the request to a
 * PaymentChecker. The checker's callbacks forward notification and failure results to the plugin
 * listener. If validation or saving fails, abort sets state 3 and notifies the plugin observer; a
 * SecurityException does the same and also saves the request. Any other exception goes to the
 * listener's onFailure.
 */
package mp.lib.model;

import mp.lib.DebugLog;
import mp.lib.LogConfig;
import mp.lib.Logger;
import mp.lib.PaymentChecker;

final class ConfirmationThread extends Thread {
	final SmsPaymentPlugin plugin;
	private PaymentRequest2 request;

	ConfirmationThread(SmsPaymentPlugin plugin, PaymentRequest2 request) {
		this.plugin = plugin;
		this.request = request;
	}

	@Override
	public final void run() {
		try {
			new StringBuilder("confirmation pattern:").append(request.getConfirmationPattern());
			Logger confirmationLogger = LogConfig.logger;
			new StringBuilder("failed pattern:").append(request.getFailedPattern());
			Logger failedLogger = LogConfig.logger;
			// State 1 is the state SmsPaymentPlugin's SMS receiver requires before it matches an
			// incoming reply against this request.
			request.setState(1);
			// The SMS receivers take the same request lock while they change its state and save
			// it.
			synchronized (request) {
				if (!request.isValid()) {
					this.abort(false);
					request.setErrorMessage("message does not validate");
					return;
				}

				if (!request.save(plugin.database)) {
					// abort(false) marks the request failed but does not save it again, since
					// saving is what just failed.
					this.abort(false);
					request.setErrorMessage("message does not compute");
					return;
				}
			}

			request.prepare(plugin.context);
			plugin.sendSms(request);
			PaymentChecker checker = new PaymentChecker(plugin.database);
			checker.setVerbose(false);
			checker.check(this.request, new PaymentChecker.Callback() {
				public final void onReceiveIabNotification() {
					if (plugin.listener != null) {
						plugin.listener.onEvent(IabManager.ACTION_IAB_NOTIFICATION, ConfirmationThread.this.request.getResultData());
					}

				}

				public final void onReceiveIabFailure() {
					if (plugin.listener != null) {
						plugin.listener.onEvent(IabManager.ACTION_IAB_FAILURE, ConfirmationThread.this.request.getResultData());
					}

				}
			}, false, 12, false);
		} catch (SecurityException e) {
			// This path saves state 3 through abort(true) and does not call the listener's
			// onFailure.
			this.abort(true);
		} catch (Exception e) {
			if (!(e instanceof InterruptedException)) {
				DebugLog.logException(e);
			}

			if (plugin.listener != null) {
				plugin.listener.onFailure(this.request);
			}
		}
	}

	/**
	 * Sets state 3 and notifies the observer while holding the request lock. The flag only decides
	 * whether the failed state is also written to the plugin database.
	 */
	private void abort(boolean withListener) {
		Logger logger = LogConfig.logger;
		synchronized (request) {
			request.setState(3);
			if (withListener) {
				request.save(plugin.database);
			}

			plugin.observer.onStateChanged();
		}
	}
}
