/*
 * Carries out SMS payments on top of PaymentPlugin. start builds the message and launches a
 * ConfirmationThread, which validates and saves the request and then calls sendSms. register
 * installs two receivers on the application context. The first scans incoming SMS against a
 * snapshot of the shared PaymentPlugin.requests list: a confirmation match moves a request from
 * state 1 to state 2, and a failure match moves it to state 3. The second sets state 3 on the
 * request whose message id matches a send result that is not OK. State changes are saved to the
 * plugin database and reported through the observer, and stop unregisters both receivers.
 */
package mp.lib.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import mp.Analytics;
import mp.lib.DebugLog;
import mp.lib.DeviceUtils;
import mp.lib.LogConfig;
import mp.lib.Logger;

public final class SmsPaymentPlugin extends PaymentPlugin {
	/**
	 * Read by the SMS receiver; the analytics event for a received purchase SMS is logged only
	 * while this is false.
	 */
	volatile boolean running;
	private BroadcastReceiver smsReceiver = null;
	private BroadcastReceiver deliveryReceiver = null;

	public SmsPaymentPlugin() {
	}

	@Override
	public final void start(PaymentRequest2 request, Map map) {
		super.start(request, map);
		Logger logger = LogConfig.logger;
		Logger requestLogger = LogConfig.logger;
		// sendSms later calls buildMessage again with the same user id to get the text it sends.
		request.buildMessage(Analytics.getUserId(context));
		this.thread = new ConfirmationThread(this, request);
		thread.start();
	}

	@Override
	public final void stop() {
		Logger logger = LogConfig.logger;

		// An IllegalArgumentException, raised when a receiver is not registered, ends the block.
		// Both fields are still cleared, so a later register installs fresh receivers.
		try {
			if (smsReceiver != null) {
				context.getApplicationContext().unregisterReceiver(smsReceiver);
			}

			if (deliveryReceiver != null) {
				context.getApplicationContext().unregisterReceiver(deliveryReceiver);
			}
		} catch (IllegalArgumentException e) {
			Logger errorLogger = LogConfig.logger;
		}

		this.smsReceiver = null;
		this.deliveryReceiver = null;
	}

	@Override
	public final void onEvent(String message, String paramJSONObject) {
	}

	@Override
	public final void register() {
		Logger logger = LogConfig.logger;
		// Does nothing if either receiver already exists, so repeated calls never register twice.
		if (smsReceiver == null && deliveryReceiver == null) {
			final SmsPaymentPlugin plugin = this;
			smsReceiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(Context context, Intent intent) {
					Logger receiveLogger = LogConfig.logger;

					try {
						// Requests are copied under the shared lock so that matched requests can
						// be removed from PaymentPlugin.requests without disturbing this
						// iteration.
						List<PaymentRequest2> requestList = new LinkedList<PaymentRequest2>();
						synchronized (PaymentPlugin.requests) {
							requestList.addAll(PaymentPlugin.requests);
						}

						// Each PDU is parsed as a separate SmsMessage, and messages with empty
						// bodies are skipped.
						for (Object rawMessage : (Object[]) intent.getExtras().get("pdus")) {
							SmsMessage message = SmsMessage.createFromPdu((byte[]) rawMessage);
							if (!TextUtils.isEmpty(message.getMessageBody())) {
								Iterator<PaymentRequest2> confirmation = requestList.iterator();

								while (confirmation.hasNext()) {
									PaymentRequest2 request = confirmation.next();
									// Only requests in state 1 are tested. A confirmation match
									// wins over the verification keyword, and both win over a
									// failure match.
									if (request.getState() == 1) {
										String messageBody = message.getMessageBody();
										if (matchesConfirmation(messageBody, request)) {
											Logger confirmationLogger = LogConfig.logger;
											if (!plugin.running) {
												HashMap<String, String> params = new HashMap<String, String>();
												params.put("service id", request.getServiceId());
												Analytics.logEvent("purchase sms received", params);
											}

											// The request is saved as state 2 under its lock and
											// then removed from the shared list, so later SMS can
											// no longer match it.
											synchronized (request) {
												request.setState(2);
												request.save(plugin.database);
											}

											plugin.observer.onStateChanged();
											synchronized (PaymentPlugin.requests) {
												PaymentPlugin.requests.remove(request);
											}
										} else if ((request.getVerificationType() == 1 || request.getVerificationType() == 3)
												&& !TextUtils.isEmpty(request.getVerificationKeyword())
												&& messageBody.contains(request.getVerificationKeyword())) {
											Logger keywordLogger = LogConfig.logger;
											if (request.getVerificationType() == 3) {
												Logger flowLogger = LogConfig.logger;
											}

											synchronized (request) {
												request.setVerificationMessage(messageBody);
												request.save(plugin.database);
											}
										} else if (matchesFailure(messageBody, request)) {
											Logger failureLogger = LogConfig.logger;
											synchronized (request) {
												request.setState(3);
												request.setErrorMessage("Error confrmation SMS received - probably old XML?");
												request.save(plugin.database);
											}

											// Deletes the OfflineFetcher and RemoteFetcher data
											// for this service and product, the same sources
											// DefaultPaymentStarter falls back to.
											new OfflineFetcher(context, request.getServiceId(), request.getProductId()).delete();
											new RemoteFetcher(context, request.getServiceId(), request.getProductId()).delete();
											synchronized (PaymentPlugin.requests) {
												PaymentPlugin.requests.remove(request);
											}

											plugin.observer.onStateChanged();
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// Any exception, such as a missing "pdus" extra, is logged and ends
						// processing of this broadcast.
						DebugLog.logException(e);
					}

				}
			};
			IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			// Receivers with higher priority get the ordered SMS_RECEIVED broadcast earlier.
			filter.setPriority(999);
			context.getApplicationContext().registerReceiver(smsReceiver, filter);
			deliveryReceiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(Context context, Intent intent) {
					// Broadcasts without a message id extra come from no request of this plugin
					// and are ignored.
					long msgId = intent.getLongExtra("com.fortumo.android.extra.MESSAGE_ID", -1L);
					if (msgId == -1L) {
						return;
					}

					// This is the send result the SMS manager sets on the PendingIntent from
					// sendSms. Codes 1 to 4 are logged as errors. Any other code that is not OK is
					// not logged but still fails the request below.
					int resultCode = this.getResultCode();
					String message;
					switch (resultCode) {
						case Activity.RESULT_OK:
							DebugLog.logInfo(SmsPaymentPlugin.describeResult(resultCode));
							break;
						case 1:
							message = SmsPaymentPlugin.describeResult(resultCode);
							DebugLog.logError(message);
							break;
						case 2:
							message = SmsPaymentPlugin.describeResult(resultCode);
							DebugLog.logError(message);
							break;
						case 3:
							message = SmsPaymentPlugin.describeResult(resultCode);
							DebugLog.logError(message);
							break;
						case 4:
							message = SmsPaymentPlugin.describeResult(resultCode);
							DebugLog.logError(message);
							break;
					}

					if (resultCode != Activity.RESULT_OK) {
						boolean aborted = false;
						// Only the first request with this message id is failed. It is saved only
						// when isPersistent is true.
						synchronized (PaymentPlugin.requests) {
							Iterator<PaymentRequest2> requestIt = PaymentPlugin.requests.iterator();

							while (requestIt.hasNext()) {
								PaymentRequest2 request = requestIt.next();
								if (request.getMessageId() == msgId) {
									synchronized (request) {
										request.setState(3);
										request.setErrorMessage(SmsPaymentPlugin.describeResult(resultCode));
										if (request.isPersistent() && !request.save(plugin.database)) {
											DebugLog.logError("Could not persist failed payment");
										}
									}

									aborted = true;
									break;
								}
							}
						}

						// The observer is notified after the list lock is released, and only when
						// a request was actually changed.
						if (aborted) {
							new StringBuilder("Aborting payment for message id=").append(msgId).append(" because of SMS send failure ..");
							Logger abortLogger = LogConfig.logger;
							plugin.observer.onStateChanged();
						}
					}

				}
			};
			context.getApplicationContext().registerReceiver(deliveryReceiver, new IntentFilter("com.fortumo.android.intent.MESSAGE_DELIVERY"));
		} else {
			Logger skipLogger = LogConfig.logger;
		}
	}

	protected final void sendSms(PaymentRequest2 request) {
		String appId = Analytics.getUserId(context);
		Logger logger = LogConfig.logger;
		Intent sentIntent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
		sentIntent.putExtra("com.fortumo.android.extra.MESSAGE_ID", request.getMessageId());
		// FLAG_UPDATE_CURRENT writes this message id into the extras of an existing PendingIntent
		// with the same action and request code 0.
		PendingIntent deliveredIntent = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		DeviceUtils.sendSms(request.getRecipient(), request.buildMessage(appId), deliveredIntent);
	}

	/**
	 * True when the body contains the confirmation keyword, or the confirmation pattern when that
	 * pattern is non-empty. For example, a body "PAID 42" with keyword "PAID" matches.
	 */
	static boolean matchesConfirmation(String s, PaymentRequest2 aPaymentRequest2) {
		boolean firstMatches = s.contains(aPaymentRequest2.getConfirmationKeyword());
		boolean confirmationMatches = !TextUtils.isEmpty(aPaymentRequest2.getConfirmationPattern()) && s.contains(aPaymentRequest2.getConfirmationPattern());
		return firstMatches || confirmationMatches;
	}

	/**
	 * Applies the same rule as matchesConfirmation, using the failure keyword and the failed
	 * pattern.
	 */
	static boolean matchesFailure(String s, PaymentRequest2 aPaymentRequest2) {
		boolean failedMatches = s.contains(aPaymentRequest2.getFailureKeyword());
		boolean errorMatches = !TextUtils.isEmpty(aPaymentRequest2.getFailedPattern()) && s.contains(aPaymentRequest2.getFailedPattern());
		return failedMatches || errorMatches;
	}

	/**
	 * Turns a send result into a log and error message. Codes 1 to 4 follow the SmsManager send
	 * error codes; any other unlisted value, such as 7, becomes "Unknown reason: 7".
	 */
	static String describeResult(int resultCode) {
		String message;
		switch (resultCode) {
			case Activity.RESULT_OK:
				message = "SMS sent";
				break;
			case 1:
				message = "SMS not sent - generic failure";
				break;
			case 2:
				message = "SMS not sent - radio off";
				break;
			case 3:
				message = "SMS not sent - null pdu";
				break;
			case 4:
				message = "SMS not sent - no service";
				break;
			case 5:
				message = "SMS not sent - android confirmation dialog cancelled";
				break;
			default:
				message = "Unknown reason: " + resultCode;
		}

		return message;
	}
}
