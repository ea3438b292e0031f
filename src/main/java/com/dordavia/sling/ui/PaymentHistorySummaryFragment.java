/*
 * Renders a receipt for one payment attempt from values passed in the fragment arguments. onCreate
 * copies the extras into fields. onCreateView, which the lifecycle runs afterwards, reads those
 * fields to fill the title, failure text, timestamp, item, method, amount, order and transaction
 * rows. On failure the description ends in a clickable span that calls the host activity's
 * onBackPressed. Between onStart and onStop the fragment is the activity's back-press interceptor,
 * and onResume and onPause start and end analytics tracking for the screen.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PaymentController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.model.catalogue.Product;
import com.framework.core.logging.AppLogger;

import java.util.Currency;

public class PaymentHistorySummaryFragment extends BaseFragment implements BaseActivity.BackPressInterceptor {


	private View rootView;
	private String transactionId;

	private TextView summaryTitleView;
	private TextView summaryDescView;

	private TextView timeStampView;
	private TextView courseNameView;
	private TextView paymentMethodView;
	private TextView amountView;
	private TextView orderNoView;

	private String timestamp;

	private String paymentMethod, amount, currencyCode;

	/**
	 * A discount price as a string. An empty or zero value means the regular amount is shown.
	 */
	private String promotionalAmount;

	private String orderId,  failureReason, availableSessions;
	private String planId;

	private int productId;

	private TextView transactionNumberView, transactionNumberLabelView, courseNameLabelView;

	private ImageView paymentMethodIconView;
	boolean paymentSuccess;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActivity().setTitle(getString(R.string.title_payment_summary));
		Bundle args =  getArguments();

		if (args != null) {
			// Missing keys take the given defaults, so the string fields end up empty rather than
			// null whenever a Bundle was supplied.
			paymentSuccess = args.getBoolean("EXTRA_RESULT");
			timestamp = args.getString("EXTRA_TS","");
			paymentMethod = args.getString("EXTRA_METHOD","");
			amount = args.getString("EXTRA_AMOUNT","");
			currencyCode = args.getString("EXTRA_CURRENCY_CODE","");
			promotionalAmount = args.getString("EXTRA_PAYMENT_PROMOTIONAL_AMOUNT","");
			availableSessions = args.getString("EXTRA_AVAILABLE_SESSIONS","");
			orderId = args.getString("EXTRA_ORDER_ID","");
			transactionId = args.getString("EXTRA_TRANSACTION_ID","");
			failureReason = args.getString("EXTRA_PAYMENT_FAILURE_REASON","");
			planId = args.getString("EXTRA_PLAN_ID","");
			// Without EXTRA_PRODUCT_ID, the catalogue's current product is used, and onCreateView
			// looks up the course name from it.
			productId = args.getInt("EXTRA_PRODUCT_ID", CatalogueController.getInstance().getCurrentProductId());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		AppLogger.log(Log.DEBUG, "FrgPaymentHistorySummary", "onCreateView");
		rootView = inflater.inflate(R.layout.frg_payment_history_summary, container,false);

		summaryTitleView = (TextView) rootView.findViewById(R.id.tvSummaryTitle);
		summaryDescView = (TextView) rootView.findViewById(R.id.tvSummaryDesc);

		timeStampView = (TextView) rootView.findViewById(R.id.tvTimeStamp);
		courseNameView = (TextView) rootView.findViewById(R.id.tvCourseName);
		paymentMethodView = (TextView) rootView.findViewById(R.id.tvPaymentMethod);
		amountView = (TextView) rootView.findViewById(R.id.tvAmount);
		orderNoView = (TextView) rootView.findViewById(R.id.tvOrderNo);
		transactionNumberLabelView = (TextView) rootView.findViewById(R.id.tvTransactionNumberStatic);
		transactionNumberView = (TextView) rootView.findViewById(R.id.tvTransactionNumber);
		paymentMethodIconView = (ImageView) rootView.findViewById(R.id.ivPaymentMethod);
		courseNameLabelView = (TextView) rootView.findViewById(R.id.tvLabelCourseName);

		// On success the description is hidden; on failure it is kept and filled below.
		if (paymentSuccess) {
			summaryTitleView.setText(getString(R.string.lbl_payment_success));
			summaryDescView.setVisibility(View.GONE);
			summaryTitleView.setTextColor(getResources().getColor(R.color.green));
		} else {

			summaryTitleView.setText(getString(R.string.lbl_payment_failure));
			summaryTitleView.setTextColor(getResources().getColor(R.color.primary));
			// The generic failure text is set first, so a link appears even when no reason was
			// supplied. A non-empty reason replaces it below.
			showLinkedDescription(getString(R.string.lbl_payment_desc_failure_generic));

			if (!StringUtils.isNullOrEmpty(failureReason)) {
				String failureDescription = String.format(getString(R.string.lbl_payment_desc_failure), failureReason);

				// For this method the reason is set as plain text, so it carries no back link,
				// though the movement method set earlier stays on the view.
				if(paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_IMI_METHOD)){
					failureDescription = String.format(getString(R.string.lbl_payment_desc_failure_ooredoo_myanmar), failureReason);
					summaryDescView.setText(failureDescription);
				} else {
					showLinkedDescription(failureDescription);
				}

			}
		}

		if (StringUtils.isNullOrEmpty(timestamp)) {
			timeStampView.setVisibility(View.GONE);
		} else {
			// The timestamp is read as epoch milliseconds and shown as day, short month, year and
			// 12-hour time with an AM/PM marker.
			timeStampView.setText(TimeFormatter.formatMillis("dd MMM yyyy h:mm aa",Long.parseLong(timestamp)));
		}

		String courseName = "";
		Product product = CatalogueController.getInstance().getProduct(productId);
		if (product != null) {
			courseName = product.getProductName();
		}

		// An active subscription takes precedence: the label and value switch to fixed strings
		// even when a product name was found.
		if(SubscriptionController.getInstance().hasActiveSubscription()){
			courseNameLabelView.setText(R.string.lbl_payment_summary_item);
			courseNameView.setText(R.string.lbl_payment_summary_sling_premium);
		} else if (!StringUtils.isNullOrEmpty(courseName)) {
			courseNameView.setText(courseName);
		} else {
			// With no subscription and no product name, the whole row container is hidden, not
			// only the value.
			rootView.findViewById(R.id.llCourseNameContainer).setVisibility(View.GONE);
		}

		// These three constants share one label. Matching ignores case, and unmatched methods show
		// the raw method string.
		if (paymentMethod.equalsIgnoreCase(PaymentController.FORTUMO_METHOD)
				|| paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD)
				|| paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_KUWAIT_METHOD)) {
			paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_fortumo));
		} else if (paymentMethod.equalsIgnoreCase(PaymentController.OOREDOO_IMI_METHOD)){
			paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_ooredoo_myanmar));
		} else if (paymentMethod.equalsIgnoreCase(PaymentController.GOOGLE_PLAY_METHOD)){
			paymentMethodView.setText(getActivity().getString(R.string.lbl_payment_method_in_app));
		} else {
			paymentMethodView.setText(paymentMethod);
		}

		// For this method the label, the row and its divider are all hidden, although text and
		// icon are still set on the hidden views.
		if (paymentMethod.equalsIgnoreCase(PaymentController.RAZORPAY_METHOD)) {
			rootView.findViewById(R.id.tvPaymentMethodLabel).setVisibility(View.GONE);
			rootView.findViewById(R.id.rlPaymentMethodContainer).setVisibility(View.GONE);
			rootView.findViewById(R.id.vPaymentMethodDivider).setVisibility(View.GONE);
		}

		// For example, promotionalAmount "" or "0" gives 0 and the regular amount is shown; "49.5"
		// gives 49.5 and "49.5" is shown instead.
		double pAmount = StringUtils.isNullOrEmpty(promotionalAmount) ? 0 : Double.parseDouble(promotionalAmount);

		// A zero promotional amount falls back to the regular amount
		String displayAmount;
		if(pAmount == 0) {
			displayAmount = amount;
		} else {
			displayAmount = promotionalAmount;
		}

		String displayCurrencySymbol;
		String currencySymbol;
		// A code from the arguments wins. Currency.getSymbol uses the default locale, so one code
		// can render differently on different devices.
		if (StringUtils.isNotBlank(currencyCode) ) {
			Currency currency = Currency.getInstance(currencyCode);
			displayCurrencySymbol = currency.getSymbol();
			currencySymbol = displayCurrencySymbol;
		} else {
			// Without a code, the symbol comes from the stored USER_COUNTRY setting through
			// LoginController.
			displayCurrencySymbol = LoginController.getInstance().getCurrencySymbol(SettingsManager.getInstance().getString("USER_COUNTRY",""));
			currencySymbol = displayCurrencySymbol;
		}

			// The tax suffix is appended to the amount string before that string goes through the
			// formatter.
			if(paymentMethod.equalsIgnoreCase(PaymentController.ROBI_METHOD)) {
				displayAmount += getString(R.string.robi_tax_string);
			}


			amountView.setText(currencySymbol + StringUtils.getFormattedDoubleStringWithNoDecimalValue(displayAmount));

		// Because of the trim, an order id of only spaces also gets the empty-value placeholder.
		if (!StringUtils.isNullOrEmpty(orderId.trim())) {
			orderNoView.setText(orderId);
		} else {
			orderNoView.setText(getActivity().getString(R.string.str_empty_value));
		}

		String transanctionId ="";
		// Only the part before the first dot is displayed, so "98765.0" becomes "98765".
		if(this.transactionId.contains(".")) {
			transanctionId = this.transactionId.substring(0, this.transactionId.indexOf("."));
		} else {
			transanctionId = this.transactionId;
		}

		if (!StringUtils.isNullOrEmpty(this.transactionId.trim())) {
			// The check uses the untruncated id, so only the exact string "-1" hides both rows
			// here. Blank ids hide them in the else branch.
			if(this.transactionId.equals("-1")) {
				transactionNumberLabelView.setVisibility(View.GONE);
				transactionNumberView.setVisibility(View.GONE);
			} else {
				transactionNumberLabelView.setVisibility(View.VISIBLE);
				transactionNumberView.setVisibility(View.VISIBLE);
				transactionNumberView.setText(transanctionId);
			}
		} else {
			transactionNumberLabelView.setVisibility(View.GONE);
			transactionNumberView.setVisibility(View.GONE);
		}

		// The icon is chosen by UiUtils from the raw method string, separately from the label
		// mapping above.
		paymentMethodIconView.setImageResource(UiUtils.getPaymentIcon(paymentMethod));

		return rootView;

	}

	// The last ten characters of the description act as a link back to the previous screen
	private void showLinkedDescription(String linkedText) {
		SpannableString ss = new SpannableString(linkedText);
		ClickableSpan clickableSpan = new BackLinkSpan(getActivity());
		// For a 40-character text, the span covers indices 30 to 40.
		ss.setSpan(clickableSpan, linkedText.length() - 10, linkedText.length(), 0);

		summaryDescView.setText(ss, TextView.BufferType.SPANNABLE);
		// LinkMovementMethod routes taps to the span's onClick; without it the text would not
		// respond.
		summaryDescView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public static class BackLinkSpan extends ClickableSpan {
		Context context;
		public BackLinkSpan(Context context) {
			this.context = context;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Because super is not called, ClickableSpan's default link colour and underline are
			// dropped, leaving only the colour, antialiasing and bold face set here.
			Typeface font = Typeface.create(FontLoader.getTypeface(context.getAssets(), "fonts/Roboto-Bold.ttf"), Typeface.BOLD);
			ds.setColor(context.getResources().getColor(R.color.primary));
			ds.setAntiAlias(true);
			ds.setTypeface(font);
		}

		/**
		 * The context is cast to BaseActivity, so the span must be built with one;
		 * showLinkedDescription passes getActivity().
		 */
		@Override
		public void onClick(View widget) {
			((BaseActivity) context).onBackPressed();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tracking starts on each resume and is closed in onPause with the same screen key, so the
		// calls stay paired.
		AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgPaymentHistorySummary",
				new AnalyticsEvent.AnalyticsEventBuilder()
				.setScreenName(getString(R.string.anl_scr_payment_history_summary))
				.build());
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgPaymentHistorySummary");

	}

	/**
	 * Unregisters itself on the first intercepted press and returns false without other work.
	 */
	@Override
	public boolean intercept() {
		((BaseActivity) getActivity()).setBackPressInterceptor(null);
		return false;
	}

	@Override
	public void onStart() {
		// Registering here and clearing in onStop keeps the interceptor set only while the
		// fragment is started.
		super.onStart();
		((BaseActivity) getActivity()).setBackPressInterceptor(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		((BaseActivity) getActivity()).setBackPressInterceptor(null);
	}
}
