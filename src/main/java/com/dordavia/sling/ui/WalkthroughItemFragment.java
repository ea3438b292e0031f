/*
 * Shows one walkthrough page whose text, image, offer line and tag come from its arguments.
 * onCreateView copies the arguments into fields, then setupViews binds them, so setupViews depends
 * on that order. When the stored flag is still false and the tag is "SFS", onViewCreated plays a
 * reveal-then-collapse circle on the overlay view, which hides itself and sets the flag when done.
 * Taps on the button or the page background are routed by the view tag and the subscription state.
 */
package com.dordavia.sling.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;

public class WalkthroughItemFragment extends Fragment implements View.OnClickListener {

	/**
	 * The empty defaults give equalsIgnoreCase on actionTag a non-null receiver even when there
	 * are no arguments.
	 */
	private String descText="", buttonText="", mediaUrl="", actionTag="", offerText="";
	/**
	 * These keep Java's default 0 when there are no arguments; -1 applies only when a bundle lacks
	 * the key.
	 */
	private int resourceId, screenPosition;
	private View rootView;
	private RelativeLayout parentLayout;
	private ImageView imageView;
	private TextView messageView;
	private Button actionButton;
	private TextView offerTextView;
	private View dummyView;


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (View) inflater.inflate(R.layout.frg_secondwalkthroughitem, null);
		Bundle bundle = getArguments();
		if(bundle!=null){
			descText = bundle.getString("EXTRA_KEY_DESC_TEXT", "");
			buttonText = bundle.getString("EXTRA_KEY_BTN_TEXT", "");
			mediaUrl = bundle.getString("EXTRA_KEY_MEDIA_URL", "");
			resourceId = bundle.getInt("EXTRA_KEY_RESOURCE_ID", -1);
			screenPosition = bundle.getInt("EXTRA_KEY_SCREEN_POS", -1);
			actionTag = bundle.getString("EXTRA_KEY_ACTION_TAG", "");
			offerText = bundle.getString("EXTRA_KEY_OFFER_TEXT", "");
		}
		// setupViews reads the fields filled just above, so it must come after them.
		setupViews();
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This stays false until the collapse animation ends, so the reveal runs for "SFS" pages
		// only until it completes once.
		boolean hasSeenWalkthroughAnimation = SettingsManager.getInstance().getBoolean("HAS_SEEN_WALKTHROUGH_ANIMATION", false);
		if(!hasSeenWalkthroughAnimation && actionTag.equalsIgnoreCase("SFS")) {
			playRevealAnimation();
		}
	}
	
	private void setupViews() {
		imageView = (ImageView) rootView.findViewById(R.id.ivWelcomeImage);
		parentLayout = (RelativeLayout) rootView.findViewById(R.id.rlParent);
		messageView = (TextView) rootView.findViewById(R.id.tvMessage);
		actionButton = (Button) rootView.findViewById(R.id.btnWalkthroughAction);
		actionButton.setOnClickListener(this);
		parentLayout.setOnClickListener(this);
		// Both tapable views carry actionTag, because onClick branches on the tag rather than on
		// the page's fields.
		actionButton.setTag(actionTag);
		parentLayout.setTag(actionTag);
		messageView.setText(StringUtils.isNullOrEmpty(descText) ? "" : descText);
		actionButton.setText(StringUtils.isNullOrEmpty(buttonText) ? "" : buttonText);
		offerTextView = (TextView) rootView.findViewById(R.id.tvPaymentMethodOfferText);
		dummyView = rootView.findViewById(R.id.vDummy);
		// The offer line is shown only for a "PAYMENT" page with non-blank offer text; otherwise
		// it takes no layout space.
		if(StringUtils.isNotBlank(offerText) && actionTag.equalsIgnoreCase("PAYMENT")) {
			offerTextView.setVisibility(View.VISIBLE);
			offerTextView.setText(offerText);
		} else {
			offerTextView.setVisibility(View.GONE);
		}
		// The local resource is used only when there is no media URL; otherwise the image is not
		// set here.
		if(StringUtils.isNullOrEmpty(mediaUrl)) {
			imageView.setImageResource(resourceId);
		}
	}

	public void playRevealAnimation()
	{
		// Posting defers the measurement until after layout, when getLeft and getWidth hold real
		// values.
		dummyView.post(new Runnable() {
			
			@Override
			public void run() {
				int cx = (imageView.getLeft() + imageView.getRight()) / 2;
				int cy = (imageView.getTop() + imageView.getBottom()) / 2;
				// The radius reaches the overlay's farthest corner: with cx 200 and cy 400 on a
				// 1080 x 1920 overlay, wd = 880 and hd = 1520, so finalRadius is about 1756.
				int wd = Math.max(cx, dummyView.getWidth() - cx);
				int hd = Math.max(cy, dummyView.getHeight() - cy);
				float finalRadius = (float) Math.hypot(wd, hd);
				
				// The view may have left the window by the time the posted task runs.
				if (!androidx.core.view.ViewCompat.isAttachedToWindow(dummyView))
				{
					return;
				}
				// Reveal from the image centre, then collapse again and hide the overlay
	            Animator anim =
	                    createRevealAnimator(dummyView, cx, cy, 0, finalRadius, new LinearInterpolator(), 500, 300);
	            // The expansion runs from 300 ms to 800 ms; the collapse below starts at 1400 ms,
	            // so the full circle holds for 600 ms.
	            anim.start();
	            anim.addListener(new AnimatorListenerAdapter() {
	            	@Override
	            	public void onAnimationStart(Animator animation) {
	            		super.onAnimationStart(animation);
	            		dummyView.setBackgroundResource(R.drawable.reveal_anim_bg);
	            	}
				});
	            
	            Animator anim1 =
	                    createRevealAnimator(dummyView, cx, cy, finalRadius, 0, new LinearInterpolator(), 500, 1400);
	            anim1.start();
	            anim1.addListener(new AnimatorListenerAdapter() {
	            	@Override
	            	public void onAnimationEnd(Animator animation) {
	            		super.onAnimationEnd(animation);
	            		// Hiding the overlay and storing the flag stops the animation on later
	            		// views of the page.
	            		dummyView.setVisibility(View.GONE);
	            		SettingsManager.getInstance().putBoolean("HAS_SEEN_WALKTHROUGH_ANIMATION", true);
	            	}
				});
			}
		});
       
	}
	
	/**
	 * Returns a configured but unstarted circular reveal from the io.codetail library; the caller
	 * must call start.
	 */
	private Animator createRevealAnimator(View view, int beginX, int beginY, float beginRadius,
            float endRadius,
            Interpolator interpolator,
            long duration,
            long startDelay) {

        Animator animator;

        animator = io.codetail.animation.ViewAnimationUtils.createCircularReveal(view, beginX, beginY, beginRadius, endRadius);

        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
		return animator;
    }

	@Override
	public void onClick(View view) {
		// Only the button and the page background react; both carry the same tag.
		if(view.getId() == R.id.btnWalkthroughAction || view.getId() == R.id.rlParent) {
			// The first branch covers no active subscription or a used trial; the else branch
			// covers an active subscription with the trial unused, so only there can a "PAYMENT"
			// tag act.
			if(!SubscriptionController.getInstance().hasActiveSubscription() || SubscriptionController.getInstance().isTrialUsed()) {
				if(view.getTag().toString().equalsIgnoreCase("HSW") || view.getTag().toString().equalsIgnoreCase("SFS")){
					AnalyticsHelper.getInstance().trackEvent
					(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue", "BTN_CLICKED", getString(R.string.anl_walkthrough_how_sling_works_btn_clicked)).build());
					// In this branch the subscription is active only when the trial is already
					// used; otherwise the intro opens.
					if(SubscriptionController.getInstance().hasActiveSubscription())
					{
						ServiceInvoker.invokeService(8, 208, null);
					}
					else
					{
						BotController.getInstance().openSlingIntro(UtterApp.appContext);
					}
				} else if(view.getTag().toString().equalsIgnoreCase("PROMO_CODE")){
					AnalyticsHelper.getInstance().trackEvent
					(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue", "BTN_CLICKED", getString(R.string.anl_walkthrough_unlock_course_btn_clicked)).build());
					Intent promoCode = new Intent(UtterApp.appContext, ScrPromoCode.class);
					promoCode.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(promoCode);
				}
			} else {
				if(view.getTag().toString().equalsIgnoreCase("HSW") || view.getTag().toString().equalsIgnoreCase("SFS")){
					AnalyticsHelper.getInstance().trackEvent
					(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue", "BTN_CLICKED", getString(R.string.anl_walkthrough_how_sling_works_btn_clicked)).build());
					// This check always passes in the else branch, so the intro path is not
					// reached here.
					if(SubscriptionController.getInstance().hasActiveSubscription())
					{
						ServiceInvoker.invokeService(8, 208, null);
					}
					else
					{
						BotController.getInstance().openSlingIntro(UtterApp.appContext);
					}

				} else if(view.getTag().toString().equalsIgnoreCase("PROMO_CODE")){
					AnalyticsHelper.getInstance().trackEvent
					(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue", "BTN_CLICKED", getString(R.string.anl_walkthrough_unlock_course_btn_clicked)).build());
					Intent promoCode = new Intent(UtterApp.appContext, ScrPromoCode.class);
					promoCode.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(promoCode);
				} else if(view.getTag().toString().equalsIgnoreCase("PAYMENT")){
					AnalyticsHelper.getInstance().trackEvent
					(new AnalyticsEvent.AnalyticsEventBuilder("Catalogue", "BTN_CLICKED", getString(R.string.anl_walkthrough_unlock_catalogue_clicked)).build());
					ScrMyPlan.start(getActivity(), getString(R.string.anl_payment_options_from_walkthrough), 2, true);
				}
			}

		}
	}
}
