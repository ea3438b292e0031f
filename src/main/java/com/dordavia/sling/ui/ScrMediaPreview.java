/*
 * Full-screen preview of one piece of media chosen by intent extras: a still image or GIF from a
 * local path, a video streamed from the configured stream base, or a YouTube video in an embedded
 * player fragment. onCreate reads the extras and binds two views, then initPermissionDialogs picks
 * the media branch and sets up the bars. For images and GIFs, a shared Handler runs
 * hideControlsTask three seconds after opening or after each tap, sliding the toolbar and caption
 * bar away. For streamed video, the MediaController drives the toolbar instead. fitVideoToScreen
 * letterboxes the video when the player reports a size and again on each rotation, using the size
 * it last stored.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.ui.utils.views.SlingVideoView;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.framework.core.logging.AppLogger;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ScrMediaPreview extends BaseActivity implements View.OnClickListener, PhotoViewAttacher.OnViewTapListener {

  private boolean isVideo;
  private boolean isYoutubeVideo;
  /**
   * When set, a failed YouTube player start opens the video URL outside this screen instead of
   * showing a toast.
   */
  private boolean isFromHuw;
  private boolean isGif;
  /**
   * Serves as the log tag and as the screen key for trackScreen and endScreen, so both calls refer
   * to the same screen.
   */
  private String tag = "ScrMediaPreview";
  /**
   * Display size, read at the end of setup and again on every configuration change; the video size
   * callback reads whatever value is current.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * Last video size handed to fitVideoToScreen, reused on rotation. Both stay 0 until the player
   * reports a size, and then the fit falls back to the full screen.
   */
  private int videoWidth;
  private int videoHeight;
  /**
   * In the YouTube branch this is always replaced by the value parsed from the URL, or 0 if
   * parsing throws.
   */
  private int youtubeSeekMillis;
  private String imagePath;
  private String videoPath;
  private String videoId;
  private String caption;
  ProgressBar progressBar;
  MediaController mediaController;
  SlingVideoView videoView;
  LinearLayout bottomBar;
  Toolbar toolbar;
  YouTubePlayerSupportFragment youTubeFragment;
  YouTubePlayer youTubePlayer;
  Animation slideInBottom;
  Animation slideOutTop;
  Animation slideInTop;
  Animation slideDown;
  /**
   * Every place that schedules hideControlsTask removes it first, so at most one hide is ever
   * pending.
   */
  Handler handler = new Handler();
  /**
   * Hides only the bars that are currently visible, so a slide-out animation never plays on a bar
   * that is already gone.
   */
  Runnable hideControlsTask = new Runnable() {
    @Override public void run() {
      // Drops any other queued copy of this task so the hide does not run twice.
      handler.removeCallbacks(this);
      if (toolbar.getVisibility() == View.VISIBLE) {
        toolbar.startAnimation(slideOutTop);
        toolbar.setVisibility(View.GONE);
      }
      if (bottomBar.getVisibility() == View.VISIBLE) {
        bottomBar.startAnimation(slideDown);
        bottomBar.setVisibility(View.GONE);
      }
    }
  };

  /**
   * Missing extras leave every flag false and both paths null, so no media branch runs and only
   * the caption handling applies.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      imagePath = extras.getString("EXTRA_IMAGE_PATH");
      videoPath = extras.getString("EXTRA_VIDEO_PATH");
      caption = extras.getString("EXTRA_CAPTION");
      isVideo = extras.getBoolean("EXTRA_IS_VIDEO", false);
      isGif = extras.getBoolean("EXTRA_IS_GIF", false);
      isYoutubeVideo = extras.getBoolean("EXTRA_IS_YOUTUBE_VIDEO", false);
      youtubeSeekMillis = extras.getInt("EXTRA_YOUTUBE_CURRENT_MILLIS", 0);
      isFromHuw = extras.getBoolean("EXTRA_IS_FROM_HUW", false);
    }
    // The layout must be set before progressBar and videoView are looked up, because
    // initPermissionDialogs shows or hides both.
    setContentView(R.layout.scr_media_preview);
    progressBar = findViewById(R.id.pbVideoStream);
    videoView = findViewById(R.id.vvChatVideo);

    initPermissionDialogs();
  }

  @Override protected void onResume() {
    super.onResume();
    // Paired with endScreen in onPause, so each visible period is tracked once.
    AnalyticsHelper.getInstance()
        .trackScreen(this, tag, new AnalyticsEvent.AnalyticsEventBuilder().setScreenName(getString(R.string.anl_scr_media_preview))
            .build());
  }

  @Override protected void onPause() {
    super.onPause();
    AnalyticsHelper.getInstance().endScreen(this, tag);
  }

  /**
   * Loads the slide animations and binds the bars. It then takes the first matching branch: a
   * non-empty image path, then isVideo, then isYoutubeVideo. Caption handling and the screen size
   * read run after whichever branch applies, or none.
   */
  private void initPermissionDialogs() {

    slideInBottom = AnimationUtils.loadAnimation(UtterApp.appContext, R.anim.slide_in_bottom);
    slideOutTop = AnimationUtils.loadAnimation(UtterApp.appContext, R.anim.slide_out_top);
    slideInTop = AnimationUtils.loadAnimation(UtterApp.appContext, R.anim.slide_in_top);
    slideDown = AnimationUtils.loadAnimation(UtterApp.appContext, R.anim.slide_down);
    // Each loaded animation is forced to 250 ms, whatever duration its resource declares.
    slideDown.setDuration(250);
    slideInBottom.setDuration(250);
    slideOutTop.setDuration(250);
    slideInTop.setDuration(250);

    bottomBar = findViewById(R.id.llBottomBar);
    GifImageView ivGif = findViewById(R.id.ivGifPreview);
    ImageView imageView = findViewById(R.id.ivImagePreview);
    toolbar = findViewById(R.id.toolbar);
    // The toolbar must be set as the action bar before getSupportActionBar can return it below.
    setSupportActionBar(toolbar);

    ivGif.setOnClickListener(this);

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.chat_ab_back);
      getSupportActionBar().setTitle("");
    }
    // A non-empty image path wins even if a video flag is also set.
    if (!StringUtils.isNullOrEmpty(imagePath)) {
      progressBar.setVisibility(View.GONE);
      videoView.setVisibility(View.GONE);
      handler.removeCallbacks(hideControlsTask);
      // The first automatic hide of both bars comes 3000 ms after the screen opens.
      handler.postDelayed(hideControlsTask, 3000);
      if (isGif) {
        try {
          ivGif.setVisibility(View.VISIBLE);
          imageView.setVisibility(View.GONE);
          // If decoding throws, only a log line is written and the GIF view is left visible with
          // no drawable.
          GifDrawable gifDrawable = new GifDrawable(imagePath);
          ivGif.setImageDrawable(gifDrawable);
          gifDrawable.start();
        } catch (IOException e) {
          AppLogger.log(Log.ERROR, "Preview", "GIF ERROR");
        }
      } else {
        ivGif.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        Point screenSize = UiUtils.getScreenSize();
        // The bitmap is decoded scaled against the screen dimensions rather than loaded at full
        // file size.
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(imagePath, screenSize.x, screenSize.y);
        imageView.setImageBitmap(bitmap);

        // Taps on the zoomable image arrive through onViewTap(View, float, float) below.
        new PhotoViewAttacher(imageView).setOnViewTapListener(this);
      }
    } else if (isVideo) {
      // The caption bar starts hidden for video, and the progress bar stays visible until
      // onPrepared.
      bottomBar.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      ivGif.setVisibility(View.GONE);
      imageView.setVisibility(View.GONE);
      videoView.setVisibility(View.VISIBLE);

      // Shows and hides the toolbar together with the media controls
      mediaController = new MediaController(this) {
        @Override public void show() {
          super.show();
          toolbar.setVisibility(View.VISIBLE);
        }

        @Override public void hide() {
          super.hide();
          toolbar.setVisibility(View.GONE);
        }
      };
      mediaController.setAnchorView(videoView);
      videoView.setMediaController(mediaController);
      loadVideo(videoPath);
    } else if (isYoutubeVideo) {
      try {
        // Any exception while parsing the URL falls back to starting playback at 0.
        youtubeSeekMillis = BotController.getSeekTimeFromYoutubeUrl(videoPath);
      } catch (Exception e) {
        youtubeSeekMillis = 0;
        e.printStackTrace();
        AppLogger.log(Log.DEBUG, tag, "Could not get seek time from Youtube Url");
      }

      youTubeFragment = new YouTubePlayerSupportFragment();
      // Player setup is asynchronous; one of the two callbacks below runs later.
      youTubeFragment.initialize("YOUR_YOUTUBE_API_KEY", new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayerput, boolean wasRestored) {
          // Kept so onBackPressed can release the player.
          youTubePlayer = youTubePlayerput;
          try {
            videoId = BotController.getVideoIdFromYoutubeUrl(videoPath);
          } catch (Exception e) {
            e.printStackTrace();
            // If no ID can be extracted, the raw videoPath is passed to the player as the ID.
            videoId = videoPath;
          }
          youTubePlayer.loadVideo(videoId, youtubeSeekMillis);
          youTubePlayer.setFullscreenControlFlags(2);
          // The player is forced to fullscreen and its fullscreen button is hidden, so the user
          // cannot switch it back.
          youTubePlayer.setFullscreen(true);
          youTubePlayer.setShowFullscreenButton(false);
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
          // The external-URL path takes priority over either toast, and every failure path then
          // closes the screen through onBackPressed.
          if (isFromHuw) {
            UiUtils.openUrl(ScrMediaPreview.this, String.format(getString(R.string.youtube_video_url_format), videoPath));
          } else if (error == null) {
            UiUtils.showToast(getString(R.string.error_occurred), Toast.LENGTH_SHORT);
          } else if (error.ordinal() == 5) {
            // This failure reason asks the user to enable the YouTube service
            UiUtils.showToast(getString(R.string.err_youtube_enable_service), Toast.LENGTH_SHORT);
          } else {
            UiUtils.showToast(getString(R.string.error_occurred), Toast.LENGTH_SHORT);
          }
          onBackPressed();
        }
      });
      addFragment(youTubeFragment, R.id.flVideoContainer);
    }

    // The caption is rendered as HTML; without a caption the bar is hidden even in the image
    // branch, which left it visible.
    if (!StringUtils.isNullOrEmpty(caption)) {
      ((TextView) findViewById(R.id.tvCaption)).setText(Html.fromHtml(caption));
    } else {
      bottomBar.setVisibility(View.GONE);
    }

    // Captured in the starting orientation. Rotation reads them again.
    screenWidth = getWindowManager().getDefaultDisplay().getWidth();
    screenHeight = getWindowManager().getDefaultDisplay().getHeight();
  }

  /**
   * Concatenates the configured stream base and videoPath with no separator, so a base B and a
   * path P give the URI B followed directly by P. If either is empty, only an error toast appears
   * and the progress bar keeps spinning.
   */
  private void loadVideo(String videoPath) {
    String videoUrl = "";
    UtterStorageConfiguration storageConfiguration =
        AppConfigurationController.getInstance().getStorageConfiguration();
    if (storageConfiguration != null) {
      videoUrl = storageConfiguration.getVideoStreamUrl();
    }
    if (!StringUtils.isNullOrEmpty(videoUrl) && !StringUtils.isNullOrEmpty(videoPath)) {
      videoView.setVideoURI(Uri.parse(videoUrl + videoPath));
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override public void onPrepared(MediaPlayer mediaPlayer) {
          // INVISIBLE rather than GONE keeps the spinner's layout space, so the video view does
          // not shift.
          progressBar.setVisibility(View.INVISIBLE);
          mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
              // Uses the player's reported size, not the callback arguments, and the screen size
              // last read for the current orientation.
              fitVideoToScreen(mp.getVideoWidth(), mp.getVideoHeight(), screenWidth, screenHeight);
            }
          });
          mediaPlayer.start();
          // The overridden show() also brings the toolbar back.
          mediaController.show();
        }
      });

      videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mediaPlayer) {
          // After playback ends, the controls and toolbar stay up for 60 seconds.
          mediaController.show(60000);
        }
      });
      // start() is called before preparation finishes; VideoView holds the request and playback
      // begins once onPrepared has run.
      videoView.start();
    } else {
      UiUtils.showResToast(R.string.error_occurred, Toast.LENGTH_SHORT);
    }
  }

  /**
   * Stores the video size for later rotations, then fits it inside the screen while keeping its
   * aspect ratio. For example, a 1920x1080 video on a 1080x1920 portrait screen has ratio 1.78
   * against 0.5625, so it becomes 1080 wide and 1080/1.78 ≈ 607 high. A 640x480 video on a
   * 1920x1080 screen (1.33 < 1.78) becomes 1.33 × 1080 = 1440 wide and 1080 high. If either video
   * side is below 1, the full screen size is used.
   */
  private void fitVideoToScreen(int videoWidth, int videoHeight, int screenWidth, int screenHeight) {
    this.videoWidth = videoWidth;
    this.videoHeight = videoHeight;

    float videoProportion = (float) videoWidth / (float) videoHeight;
    float screenProportion = (float) screenWidth / (float) screenHeight;
    int newWidth, newHeight;

    if (videoWidth >= 1 && videoHeight >= 1) {
      if (videoProportion > screenProportion) {
        newWidth = screenWidth;
        newHeight = (int) ((float) screenWidth / videoProportion);
      } else {
        newWidth = (int) (videoProportion * (float) screenHeight);
        newHeight = screenHeight;
      }
    } else {
      newWidth = screenWidth;
      newHeight = screenHeight;
    }

    videoView.setVideoSize(newWidth, newHeight);
  }

  /**
   * Cancels any pending hide, then re-reads the display size. Video refits to the new size, with
   * the toolbar hidden in landscape and shown in portrait. Images, GIFs and YouTube hide both bars
   * in landscape without scheduling a hide. In portrait they show the toolbar, show the caption
   * bar only when there is a caption, and restart the 3000 ms hide. Other orientation values only
   * refresh the size.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    handler.removeCallbacks(hideControlsTask);
    screenWidth = getWindowManager().getDefaultDisplay().getWidth();
    screenHeight = getWindowManager().getDefaultDisplay().getHeight();
    if (isVideo) {
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        toolbar.setVisibility(View.GONE);
        // The screen dimensions are read again for the new orientation.
        fitVideoToScreen(videoWidth, videoHeight, screenWidth, screenHeight);
      } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        toolbar.setVisibility(View.VISIBLE);
        fitVideoToScreen(videoWidth, videoHeight, screenWidth, screenHeight);
      }
    } else {
      if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        bottomBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
      } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        if (!StringUtils.isNullOrEmpty(caption)) {
          bottomBar.setVisibility(View.VISIBLE);
        }
        toolbar.setVisibility(View.VISIBLE);
        handler.postDelayed(hideControlsTask, 3000);
      }
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Removes the pending hide so it cannot touch views after the activity is gone.
    handler.removeCallbacks(hideControlsTask);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The up arrow finishes the screen directly, and the item is still passed to the superclass.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.ivGifPreview:
        // A tap on the GIF toggles both bars and restarts the 3000 ms automatic hide.
        handler.removeCallbacks(hideControlsTask);
        toggleToolbar();
        toggleBottomBar();
        handler.postDelayed(hideControlsTask, 3000);
        break;
      case R.id.vvChatVideo:
        toggleToolbar();
        break;
    }
  }

  /**
   * Only VISIBLE and GONE are toggled; a toolbar in any other state is left as it is.
   */
  private void toggleToolbar() {
    if (toolbar.getVisibility() == View.VISIBLE) {
      toolbar.startAnimation(slideOutTop);
      toolbar.setVisibility(View.GONE);
    } else if (toolbar.getVisibility() == View.GONE) {
      toolbar.startAnimation(slideInTop);
      toolbar.setVisibility(View.VISIBLE);
    }
  }

  private void toggleBottomBar() {
    if (bottomBar.getVisibility() == View.VISIBLE) {
      bottomBar.startAnimation(slideDown);
      bottomBar.setVisibility(View.GONE);
    } else if (bottomBar.getVisibility() == View.GONE && !StringUtils.isNullOrEmpty(caption)) {
      bottomBar.startAnimation(slideInBottom);
      bottomBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Taps on the zoomable still image behave like GIF taps: toggle both bars and restart the
   * automatic hide.
   */
  @Override public void onViewTap(View view, float x, float y) {
    handler.removeCallbacks(hideControlsTask);
    toggleToolbar();
    toggleBottomBar();
    handler.postDelayed(hideControlsTask, 3000);
  }

  @Override public void onBackPressed() {
    // Every exit through here reports RESULT_OK with an empty intent, including the YouTube
    // failure path that calls this method.
    Intent data = new Intent();
    setResult(Activity.RESULT_OK, data);
    // With a YouTube player present, release() is called on it and the screen finishes directly instead
    // of using default back handling.
    if (isYoutubeVideo && youTubePlayer != null) {
      youTubePlayer.release();
      finish();
      return;
    }
    super.onBackPressed();
  }
}
