/*
 * Renders a certificate for the product supplied by the ScrCertificate host and can save it as a
 * PNG in the public Downloads folder. host is set in onAttach, which runs before onCreateView.
 * populateCertificate fills in the logo, names, date and message, then either shows the blocker or
 * computes the score from stored topic reports. startDownload runs CertificateDownloadTask: the
 * view is captured on the main thread, scaled and written by saveCertificate on a worker thread,
 * and the result is reported by a toast. The screenshot field carries the bitmap between those
 * steps.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.MathUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.logging.AppLogger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CertificateFragment extends BaseFragment {

    View rootView;

    FrameLayout blockerFrame;
    LoadingDialog progressDialog;
    ImageView blockerImage, logoImage, lockImage;
    FrameLayout certificateContainer;
    TextView conditionView, userNameView, productNameView, scoreView, completionDateView, messageView;
    HashMap<Integer, UserReports> userReports;
    DownloadManager downloadManager;
    int logoWidth, logoHeight;
    private BaseActivity host;

    /**
     * Evaluated once when the class loads; it ends in a slash so a file name can be appended
     * directly.
     */
    public static final String downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";

    Product product = null;
    /**
     * Read from the SHOW_BLOCKER argument; true shows the lock overlay and skips the score.
     */
    boolean showBlocker = true;
    CertificateDownloadTask downloadTask = null;
    /**
     * Set in onPreExecute and recycled by saveCertificate, so each download captures a fresh
     * bitmap.
     */
    Bitmap screenshot = null;

    /**
     * Numerator of the score: the sum of normalized right counts added up in computeScore.
     */
    float rightCountSum = 0f;
    ArrayList<Trend> trends = new ArrayList<>();

    /**
     * Files are named userId-productName.png; both parts stay "-" until populateCertificate sets
     * them.
     */
    private String nameSeparator = "-";
    private String fileExtension = ".png";

    private String productName = "-";
    private String userId = "-";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_certificate, null);

        // getArguments must be non-null; a missing key means the blocker is shown.
        showBlocker = getArguments().getBoolean(ScrCertificate.SHOW_BLOCKER, true);
        // Uses host, so onAttach must already have run.
        downloadManager = (DownloadManager) host.getSystemService(Context.DOWNLOAD_SERVICE);

        logoWidth = (int) getActivity().getResources().getDimension(R.dimen.slingLogoDimensCertificateWidth);
        logoHeight = (int) getActivity().getResources().getDimension(R.dimen.slingLogoDimensCertificateHeight);
        // The logo dimensions are read first because populateCertificate passes them to Glide's
        // override.
        populateCertificate();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        analyticsHelper.trackScreen(getActivity(), "FrgCertificate",
                new AnalyticsEvent.AnalyticsEventBuilder()
                        .setScreenName(getString(R.string.anl_scr_certificate))
                        .build());
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
        analyticsHelper.endScreen(getActivity(), "FrgCertificate");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must be a BaseActivity; populateCertificate also casts it to
        // ScrCertificate.
        host = (BaseActivity) activity;
    }

    void populateCertificate() {
        product = ((ScrCertificate) host).getCertificateProduct();
        productName = product.getProductName();
        userId = UserSession.getInstance().getUserName();
        blockerImage = (ImageView) rootView.findViewById(R.id.ivCertificateBlocker);
        lockImage = (ImageView) rootView.findViewById(R.id.ivCertificateLock);
        logoImage = (ImageView) rootView.findViewById(R.id.ivSlingLogoCertificate);

        // Starts empty, so a null logo URL becomes an empty string and trim cannot fail. A blank
        // URL uses the bundled logo; any other URL loads through Glide with that logo as
        // placeholder, center-cropped to the logo size.
        String logoURL = "";
        if (product.getLogoURL() != null) {
            logoURL = product.getLogoURL();
        }

        if (!StringUtils.isNullOrEmpty(logoURL.trim())) {
            Glide.with(host)
                    .load(logoURL)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .override(logoWidth, logoHeight)
                            .placeholder(R.drawable.certificate_logo))
                    .into(logoImage);
        } else {
            logoImage.setImageResource(R.drawable.certificate_logo);
        }

        blockerFrame = (FrameLayout) rootView.findViewById(R.id.flCertificateBlocker);
        certificateContainer = (FrameLayout) rootView.findViewById(R.id.flCertificateContainer);
        conditionView = (TextView) rootView.findViewById(R.id.tvCertificateCondition);
        userNameView = (TextView) rootView.findViewById(R.id.tvCertificateUserName);
        productNameView = (TextView) rootView.findViewById(R.id.tvCertificateProductName);
        scoreView = (TextView) rootView.findViewById(R.id.tvCertificateScore);
        completionDateView = (TextView) rootView.findViewById(R.id.tvCertificateCompletionDate);
        // The date is the current time at render, not a stored completion time, formatted as dd
        // MMM yyyy after the label.
        completionDateView.setText(host.getString(R.string.lbl_certificate_date) + TimeFormatter.formatMillis("dd MMM yyyy", TimeFormatter.currentTime()));
        productNameView.setText(productName);
        messageView = rootView.findViewById(R.id.tvMessage);
        // A non-blank thumbnail URL string is shown as the message text; otherwise the view is
        // removed from the layout.
        if (product.getThumbnailURL() != null && !StringUtils.isNullOrEmpty(product.getThumbnailURL().trim())) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(product.getThumbnailURL());
        } else {
            messageView.setVisibility(View.GONE);
        }
        // Blocked certificates show the condition, lock and overlay with no score; unblocked ones
        // hide these and compute the score.
        if (showBlocker) {
            conditionView.setVisibility(View.VISIBLE);
            lockImage.setVisibility(View.VISIBLE);
            blockerImage.setVisibility(View.VISIBLE);
        } else {
            userReports = new HashMap<Integer, UserReports>();
            conditionView.setVisibility(View.GONE);
            lockImage.setVisibility(View.GONE);
            blockerImage.setVisibility(View.GONE);
            computeScore();
        }
        // The name view keeps its layout text unless a user exists with a non-empty full name,
        // which is then shown in black.
        UtterUser user = UserSession.getInstance().getUser(UserSession.getInstance().getUserName());

        if (user != null) {
            String userName = user.getFullName();
            if (!StringUtils.isNullOrEmpty(userName)) {
                userNameView.setText(userName);
                userNameView.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    public void computeScore() {
        // Score = the sum of normalized right counts for this product's trends that have a report,
        // divided by the count of all stored reports, not only the matched ones. Example: 4 stored
        // reports and 3 trends, of which 2 match with 7.0 and 8.0, gives 15 / 4 = 3.75.
        userReports = ProductTopicReportController.getInstance().getStoredReports();
        trends = CatalogueController.getInstance().getTrendList(product.getProductId());

        // With no reports or no trends, the score view is left unchanged.
        if (userReports != null && !userReports.isEmpty() && !trends.isEmpty()) {
            for (Trend trend : trends) {
                if (userReports.get(trend.getTrendId()) != null) {
                    UserReports report = userReports.get(trend.getTrendId());
                    rightCountSum += report.getRightCountNormalized();
                }
            }
            float score = rightCountSum / (float) (userReports.size());
            AppLogger.log(Log.DEBUG, "FrgCertificate", "getUserReport " + score + " " + userReports.size() + " " + rightCountSum + " " + trends.size());
            // A negative score shows the default label. Otherwise the score is rounded to one
            // decimal by MathUtils.round and shown as the value followed by " /10".
            if (score < 0) {
                scoreView.setText(R.string.lbl_certificate_default_score);
            } else {
                score = MathUtils.round(score, 1);
                scoreView.setText(String.format("%s /10", UiUtils.formatFloat(score)));
            }
        }
    }

    public void startDownload() {
        downloadTask = new CertificateDownloadTask();
        downloadTask.execute();
    }

    public boolean saveCertificate() {
        try {
            // The path is downloadDirectory plus userId-productName.png, and FileOutputStream
            // overwrites an existing file with that name.
            String fileLocation = downloadDirectory + userId + nameSeparator + productName + fileExtension;
            String fileName = userId + nameSeparator + productName + fileExtension;
            String description = fileName + host.getString(R.string.lbl_sling_cft_file);
            FileOutputStream fileOutputStream = new FileOutputStream(fileLocation);
            // Scaled to the screenshot_width and screenshot_height integer resources before
            // writing; scaleBitmap takes height before width.
            Bitmap scaledScreenShot = scaleBitmap(screenshot, getResources().getInteger(R.integer.screenshot_height), getResources().getInteger(R.integer.screenshot_width));
            scaledScreenShot.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            // Registers the written file with DownloadManager as a completed download, marked for
            // the media scanner and shown with a notification.
            downloadManager.addCompletedDownload(fileName, description, true, host.getString(R.string.pngMimeType), fileLocation, fileOutputStream.getChannel().size(), true);
            fileOutputStream.flush();
            fileOutputStream.close();
            return true;
        } catch (Exception e) {
            // Any failure returns false, which onPostExecute reports with the error toast.
            e.printStackTrace();
            return false;
        } finally {
            // Recycled in every outcome, so the bitmap must not be used after saving.
            screenshot.recycle();
        }
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept: scaling 1000x500 to width 500
     * and height 500 uses factors 0.5 and 1.0.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int height, int width) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / originalWidth, (float) height / originalHeight);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);
        return scaledBitmap;
    }

    /**
     * Captures the view and shows the dialog on the main thread, and writes the file in the
     * background.
     */
    class CertificateDownloadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // White is set only while the drawing cache is built, so the captured image has a
            // white background. Transparency is restored right after.
            certificateContainer.setBackgroundColor(getResources().getColor(R.color.white));
            certificateContainer.setDrawingCacheEnabled(true);
            certificateContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            certificateContainer.buildDrawingCache();
            // The drawing-cache bitmap belongs to the view; destroyDrawingCache in onPostExecute
            // releases it after saving.
            screenshot = certificateContainer.getDrawingCache();
            certificateContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            progressDialog = new LoadingDialog(host);
            progressDialog.setMessage(getActivity().getString(R.string.lbl_downloading_certificate));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return saveCertificate();
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            certificateContainer.destroyDrawingCache();
            // A screen destroyed meanwhile took its dialog with it.
            if (!host.isDestroyed()) progressDialog.dismiss();
            // saveCertificate's result picks the success or error toast.
            UiUtils.showResToast(saved ? R.string.lbl_downloading_certificate_complete : R.string.error_occurred, Toast.LENGTH_SHORT);
        }
    }
}
