/*
 * Shows the image files under the app's collection images directory as a grid of square cells,
 * loading thumbnails off the UI thread and keeping them in a memory cache keyed by file path.
 * setupViews loads the path list and binds ImageGridAdapter. For each cell, getView either shows a
 * cached bitmap or starts a ThumbnailTask, linked to the cell through a ThumbnailDrawable
 * placeholder. The imagesPaths list is shared state: refreshes replace it, and the adapter, the
 * click handlers and the tasks all read it. The add button opens a camera screen whose saved image
 * is media-scanned before the grid reloads. Event channel callbacks drive reloads after downloads
 * and after swipe-to-refresh.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.media.MediaUtils;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.ui.utils.ChatActionFactory;
import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment showing the collection images in a grid.
 */
public class CollectionImagesFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener, EventListener {

	private GridView gvImages;
	/**
	 * Replaced wholesale by loadImagePaths rather than edited in place, so code that keeps an
	 * earlier reference still sees the old contents.
	 */
	private ArrayList<String> imagesPaths;
	private View rootView;
	private ScrCollection parent;
	private ImageView ivAddImage;
	/**
	 * Set in onClick before the camera starts and read in onActivityResult, where it names the
	 * file to scan or delete, so it must survive until the result comes back.
	 */
	private String pathOfLatestImage = null;

	private ContentResolver contentResolver = null;

	private ImageGridAdapter gridAdapter;
	/**
	 * Created in setupViews; getCachedBitmap and cacheBitmap depend on that having run first.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	private SwipeRefreshLayout srlRefreshGallery;

	public CollectionImagesFragment() {
		// Taken from the controller singleton at construction time, before the fragment is
		// attached to any activity.
		contentResolver = CollectionController.getInstance().contentResolver;
	}

	public static Fragment newInstance() {
		CollectionImagesFragment frag = new CollectionImagesFragment();
		return frag;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		/**
		 * Track the tab selection; stop listening for refreshes when hidden
		 */
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			AnalyticsHelper.getInstance().trackEvent(new AnalyticsEvent.AnalyticsEventBuilder("Collections",
					"ACTION_TAB_SELECTED",
					getString(R.string.anl_images_tab_selected)).build());
		}
		else
		{
			// Hiding the tab also resets the swipe spinner, so a refresh started on this tab does
			// not leave it stuck disabled.
			stopRefreshListening();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ScrCollection; its fromChat, sessionId and context are used
		// throughout, and any other activity fails this cast.
		parent = (ScrCollection) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_collection_images, null);

		setupViews();

		registerEventListener();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// This listener is registered in onCreateView and again in onResume.
		unregisterEventListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered once, whether or not onCreateView already did so.
		unregisterEventListener();
		registerEventListener();
	}

	private void loadImagePaths() {
		imagesPaths = new ArrayList<String>();
		// The list passed in is filled by collectImages, and the returned list becomes the current
		// list.
		imagesPaths = StoragePaths.collectImages(StoragePaths.getAppDir() + File.separator + "sling_collection" 
                + File.separator + "images", imagesPaths);
	}

	private void refreshGallery() {
		loadImagePaths();
		if (gridAdapter != null) {
			// Without this notify, the grid keeps drawing cells for the old list size.
			gridAdapter.notifyDataSetChanged();
		}
        updateEmptyState();
	}

	public class ImageGridAdapter extends BaseAdapter {

		private Context mContext;

		public ImageGridAdapter() {
			mContext = parent;
		}

		@Override
		public int getCount() {
			// A null list counts as empty, so the grid shows no cells before the first load.
			return (imagesPaths == null ? 0 : imagesPaths.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				LayoutInflater inflater = (LayoutInflater) CollectionImagesFragment.this.parent
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.image_grid_item, null);
			}

			ImageView ivImageView = (ImageView) convertView
					.findViewById(R.id.ivImage);
			// Every cell is sized to the same computed width for both width and height, so
			// thumbnails form square tiles that match the grid's column width.
			ivImageView.getLayoutParams().width = computeColumnWidth();
			ivImageView.getLayoutParams().height = computeColumnWidth();
			ivImageView.requestLayout();

			// Skips binding when the list is empty; the returned view is then left blank.
			if (imagesPaths.size() > 0) {
				String imagepath = imagesPaths.get(position);
				
                Bitmap bitmap = getCachedBitmap(imagepath);
                if (bitmap != null) 
                {
                    ivImageView.setImageBitmap(bitmap);
                } 
                else if (cancelPotentialWork(position, ivImageView)) 
                {
                    ThumbnailTask task = new ThumbnailTask(ivImageView);
                    Bitmap placeholder = BitmapFactory.decodeResource(
                            CollectionImagesFragment.this.getResources(),
                            R.drawable.collection_images_placeholder);
                    // The placeholder drawable holds the task, which lets later getView calls and
                    // the task itself find out which task currently owns this ImageView.
                    ThumbnailDrawable assymetricDrawable = new ThumbnailDrawable(
                            CollectionImagesFragment.this.getResources(),
                            placeholder, task);
                    ivImageView.setImageDrawable(assymetricDrawable);
                    task.execute(position);
                }
			}
			return convertView;
		}

	}

	
	void setupViews() {

		srlRefreshGallery = (SwipeRefreshLayout) rootView.findViewById(R.id.srlRefreshGallery);
		srlRefreshGallery.setColorSchemeResources(R.color.primary, R.color.custom_pop_up_bg, R.color.dark_green);
				
		srlRefreshGallery.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
           	 CollectionController. getInstance().startImageRefresh();
           	 // Swiping stays disabled until event 64 arrives or stopRefreshListening runs, so only
           	 // one refresh can be in flight at a time.
           	 srlRefreshGallery.setEnabled(false);
           	 registerRefreshListener();
            }

		});

		ivAddImage = (ImageView) rootView.findViewById(R.id.ivAddImage);
		// When opened from chat, the screen is for picking an image to send, so the add-image
		// button is hidden and gets no listener.
		if (parent.fromChat) {
			setAddButtonVisible(false);
		} else {
			ivAddImage.setOnClickListener(this);
		}

		gvImages = (GridView) rootView.findViewById(R.id.gvImages);
		gvImages.setColumnWidth(computeColumnWidth());


		loadImagePaths();

		/**
		 * Setting adapter for GridView
		 */
		gridAdapter = new ImageGridAdapter();
		// The cache is created before the adapter is attached, so the first getView calls can
		// already look up cached bitmaps.
		mMemoryCache = UiUtils.createBitmapCache();
		gvImages.setAdapter(gridAdapter);

		/**
		 * Setting Listener for GridView
		 */
		gvImages.setOnItemClickListener(this);

        updateEmptyState();

	}
	
	
	/**
	 * Splits the screen width, minus the gaps between columns and the padding on both sides,
	 * evenly among the columns. For example, width 1080, gap 8, padding 16 and 3 columns give
	 * (1080 - (8*2 + 32)) / 3 = 344.
	 */
	private int computeColumnWidth() {
		Point p = UiUtils.getScreenSize();
		int screenWidth = p.x;
		float cellSpace = UtterApp
                .appContext
				.getResources()
				.getDimension(
						R.dimen.collection_grid_cell_vertical_space);
		float screenPadding = UtterApp
                .appContext
				.getResources()
				.getDimension(
						R.dimen.collection_grid_cell_padding);
		int columnCount = UtterApp
                .appContext
				.getResources()
				.getInteger(
						R.integer.collection_grid_number_of_columns);
		// The cast truncates, so any leftover fraction of a pixel per column is dropped.
		return (int) ((screenWidth - (cellSpace * (columnCount - 1) + (2.0f * screenPadding))) / columnCount);
	}

    private void updateEmptyState() {

        // An empty list shows the empty-state panel; a non-empty list hides it and returns early.
        if (imagesPaths == null || imagesPaths.size() == 0) {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.llEmptyList).setVisibility(View.GONE);
            return;
        }

        TextView tvNoImage = (TextView) rootView
                .findViewById(R.id.tvNoImages);
        ProgressBar ivLoadingList = (ProgressBar) rootView.findViewById(R.id.ivLoadingList);

        boolean isCollectionImagesDownloaded =  SettingsManager
                .getInstance()
                .getBoolean(
                        "IS_COLLECTION_IMAGES_DOWNLOADED",
                        false);
        // Until the settings flag says collection images were downloaded, an empty grid shows a
        // spinner rather than the no-images message.
        if(!isCollectionImagesDownloaded){
            ivLoadingList.setVisibility(View.VISIBLE);
            tvNoImage.setVisibility(View.GONE);
        }

        else{
            ivLoadingList.setVisibility(View.GONE);
            tvNoImage.setVisibility(View.VISIBLE);
            tvNoImage.setText(R.string.msg_no_coll_image_added);
        }

    }

	private void setAddButtonVisible(boolean visible) {

		if (visible) {
			ivAddImage.setVisibility(View.VISIBLE);
		} else {
			ivAddImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAddImage:

			Intent intent = new Intent(getActivity(),
					ScrCameraPreview.class);
			String outputImageDirectory = StoragePaths.getAppDir() + File.separator + "sling_collection" 
                    + File.separator + "images" + File.separator + "MyCollectionImages";
			File parentDirectory = new File(outputImageDirectory);
			if (!parentDirectory.exists()) {
			    parentDirectory.mkdirs();
			}
			// Each capture reserves a new file name from the current time in milliseconds, inside
			// a directory that is created if it is missing.
			pathOfLatestImage = outputImageDirectory
					+ File.separator + System.currentTimeMillis();
			intent.putExtra("EXTRA_IMAGE_PATH", pathOfLatestImage);
			// Request code 100 ties the camera result to the scan or delete branch in
			// onActivityResult.
			startActivityForResult(intent,
					100);

			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (imagesPaths != null && imagesPaths.size() > 0) {
			String imagePath = imagesPaths.get(position);
			File file = new File(imagePath);
			if(!file.exists())
			{
				UiUtils.showToastAt(this.getString(R.string.msg_file_does_not_exist),
						Toast.LENGTH_SHORT, Gravity.CENTER);
				return;
			}
			
				// In chat mode a file larger than BitmapUtils.MAX_FILE_SIZE does not go to the
				// caption screen; instead, parent.setupToolbar runs.
				if (this.parent.fromChat) {
					
					File selectedImageFile = new File(imagePath);
					
					if(selectedImageFile.length() > BitmapUtils.MAX_FILE_SIZE)
					{
						this.parent.setupToolbar();
					}
					else{
						// The same path is passed as both the original and the compressed image
						// path.
						openCaptionScreen(imagePath);
					}
					
				} else {
					openImagePreview(imagePath, position);
				}
			
			
		}
		else
		{
			UiUtils
			.showResToastAt(
					R.string.msg_file_does_not_exist,
					Toast.LENGTH_SHORT,
					Gravity.CENTER);
		}

	}

	private void openImagePreview(String imagePath, int position) {
		Intent previewIntent = new Intent(getActivity(),
				ScrImagePreview.class);
		previewIntent
				.putStringArrayListExtra(
						"EXTRA_IMAGES_PATHS_LIST",
						this.imagesPaths);
		previewIntent.putExtra("EXTRA_POSITION",
				position);
		getActivity().startActivity(previewIntent);
	}
	
	private void openCaptionScreen(String imagePath)
	{
		Intent captionIntent = new Intent(getActivity(),
				ScrAddCaption.class);
		captionIntent.putExtra(
				"EXTRA_IMAGE_PATH",
				imagePath);
		captionIntent
				.putExtra(
						"EXTRA_COMPRESSED_IMAGE_PATH",
						imagePath);
		startActivityForResult(
				captionIntent,
				3);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 100:
				scanNewImage();
				break;

			case 3:
					
					// The caption screen's extras supply the path and caption to send; the session
					// comes from the host's sessionId, which decides the from and to ids.
					Bundle data1 = data.getExtras();
					if (data1 != null) 
					{
						Session session = ChatConversationManager.getInstance().getSession(parent.sessionId);
						ChatActionFactory
								.getInstance()
								.sendMedia(
										parent.sessionId,
										data1.getString("EXTRA_IMAGE_PATH"),
										data1.getString("EXTRA_CAPTION"),
										3,
										ChatActionFactory.getFromId(session),
										ChatActionFactory
												.getToId(session));
						ServiceInvoker
								.invokeService(
										8,
										25,
										null);

						// After sending, the whole host activity closes, not just this fragment.
						parent.finish();
					}
					
				

				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			if (requestCode == 100) {
				// Camera was cancelled, delete the reserved image file
				new File(pathOfLatestImage).delete();
			}
		}

	}

	private void scanNewImage() 
	{				
		// Registers the new file with the media store, so thumbnail queries keyed by its path can
		// find it afterwards.
		MediaScannerConnection.scanFile(UtterApp.appContext, new String[] { pathOfLatestImage }, null /* mimeTypes */, new MediaScannerConnection.OnScanCompletedListener() 
		{

				@Override
				public void onScanCompleted(String path, Uri uri) 
				{
					 pathOfLatestImage = path;
					 scannedUri = uri;
					
					
					// A null URI means the scan produced no media store entry, and the grid is
					// then left as it is.
					if (scannedUri != null) 
					{
						// Scan callbacks arrive off the main thread, so the adapter and grid work
						// is posted to the main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable() 
																	{
																		@Override
																		public void run() 
																		{
																			try {
																				// Asks the media store for a thumbnail of the new
																				// file and discards the result. Exceptions are
																				// caught so that the grid still refreshes and
																				// scrolls to the top.
																				getThumbnailForPath(pathOfLatestImage);
																			} 
																		    catch (Exception e) 
																			{
																				e.printStackTrace();
																			}
					
																			gridAdapter.notifyDataSetInvalidated();
																			refreshGallery();
																			gvImages.smoothScrollToPosition(0);
																		}
																	});
																	
					
					}
				}
			});
	}
	
	private Uri scannedUri;

	public Bitmap getThumbnailForPath(String path) {
		// Looks up the media store row whose DATA column equals the exact path. The first match's
		// _ID is used to fetch the thumbnail, and null is returned when there is no row or no
		// cursor.
		Cursor cursor = contentResolver.query(CollectionController.imagesUri,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.ImageColumns.DATA + "=?",
				new String[] { path }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int colId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int imageId = cursor.getInt(colId);
				// The cursor is closed on both branches before returning.
				cursor.close();
				return CollectionController.getImageThumbnail((long) imageId);
			} else {
				cursor.close();
			}
		}
		return null;
	}
	
	private void registerRefreshListener()
	{
		// Listening on channel 13 starts only after a swipe and ends once event 64 is handled, or
		// when the tab is hidden or the fragment stops.
		EventManager.getInstance().getChannel(13)
				.register(this, 100);
	}
	
	private void stopRefreshListening()
	{
		unregisterRefreshListener();
		if (srlRefreshGallery != null)
		{
			srlRefreshGallery.setRefreshing(false);
			srlRefreshGallery.setEnabled(true);
		}
	}
	
	private void unregisterRefreshListener()
	{
		// Needed so a finished or abandoned refresh stops delivering events to this fragment.
		EventManager.getInstance().getChannel(13)
				.unregister(this);
	}
	
	private void registerEventListener()
	{
		// Channel 8 carries the download notifications handled under event 104.
		EventManager.getInstance().getChannel(8)
				.register(this, 1000);
	}
	
	private void unregisterEventListener()
	{
		EventManager.getInstance().getChannel(8)
				.unregister(this);
	}

	@Override
	public int eventNotify(int eventId, Object data) {

		int status = 1;
		switch (eventId) 
		{
			case 104:
			{
				AppLogger.log(Log.INFO, "FrgCollectionImages", "eventNotify(): DOWNLOADED_COLLECTIONS");
				// The payload must be an Integer; only the value 1 reloads the grid, and the
				// reload is posted to the UI thread.
				if(((Integer)(data)).intValue() == 1)
				{
					AppLogger.log(Log.INFO, "FrgCollectionImages", "eventNotify(): DOWNLOADED_COLLECTIONS: COLLECTION_IMAGES");
					parent.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							loadImagePaths();
							refreshGallery();
						}
					});				
				}			
				status = 2;
				break;
			}
			
			case 64:
			{
				AppLogger.log(Log.INFO, "FrgCollectionImages", "eventNotify(): COLLECTION_IMAGE_REFRESHED");
				// The posted block finishes the swipe refresh: it reloads the list, hides the
				// spinner, re-enables swiping and stops listening for further refresh events.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

				public void run() 
				{
					refreshGallery();
					srlRefreshGallery.setRefreshing(false);
					srlRefreshGallery.setEnabled(true);
					unregisterRefreshListener();
				   
			    }
				});
				break;
			}

			default:
				status = 3;
				break;
		}
		return status;
	}

	
	
	@Override 
	public void onStop() {
		
		super.onStop();
		// Makes sure a refresh still running when the fragment stops cannot leave the spinner on
		// or the channel 13 listener registered.
		stopRefreshListening();
	}
	
	public static boolean cancelPotentialWork(int position, ImageView imageView) 
	{

		// Finds any task already bound to this ImageView through its ThumbnailDrawable.
		final ThumbnailTask thumbnailTask = getLoadTask(imageView);
		if (thumbnailTask != null) 
		{
			final int bitmapPosition = thumbnailTask.position;
			// A task's position stays -1 until its background run begins, so a bound task that has
			// not started yet never matches and is cancelled and replaced.
			if (bitmapPosition != -1 && bitmapPosition == position) 
			{
				// Same work already in progress.
				return false;
			} 
			else 
			{
				// Cancel previous task.
				thumbnailTask.cancel(true);
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled.
		return true;
	}
	
	private static ThumbnailTask getLoadTask(ImageView imageView) 
	{
		if (imageView != null) 
		{
			final Drawable drawable = imageView.getDrawable();
			// Only a ThumbnailDrawable carries a task; once a real bitmap is set, the view has no
			// bound task.
			if (drawable instanceof ThumbnailDrawable) 
			{
				final ThumbnailDrawable asymmetricDrawable = (ThumbnailDrawable) drawable;
				return asymmetricDrawable.getTask();
			}
		}
		return null;
	}
	
	 class ThumbnailTask extends AsyncTask<Integer, Void, Bitmap> {
		 
		 /**
		  * Written on the background thread in loadThumbnail and read from getView through
		  * cancelPotentialWork.
		  */
		 int position = -1;
	        ImageView imageView;

	        private final WeakReference<ImageView> imageViewRef;


	        public ThumbnailTask(ImageView ivImageView)
	        {
	            imageViewRef = new WeakReference<ImageView>(ivImageView);
	            this.imageView = ivImageView;
	        }

	        @Override
	        protected Bitmap doInBackground(Integer... positionArray) 
	        {

	            return loadThumbnail(positionArray);

	        }
	        
	        protected Bitmap loadThumbnail(Integer... positionArray) 
	        {
	            int position = positionArray[0];
	            this.position = position;
	  
	  
	            // The list can be replaced by a refresh between getView and this background run,
	            // so the position is checked against the size of the same list it is read from.
	            final ArrayList<String> paths = imagesPaths;
	            if (paths != null && paths.size() > position) 
	            {
	                String imagepath = paths.get(position);
	                if (FileUtils.fileExists(imagepath)) 
	                {
	                    int colWidth = computeColumnWidth();
	                    // The media store's small thumbnail is tried first; decoding the file
	                    // scaled to the column width is the fallback when none exists.
	                    Bitmap bmThumb = MediaUtils.queryImageThumbnail(
	                            parent.getContentResolver(), imagepath,
	                            MediaStore.Images.Thumbnails.MINI_KIND);
	  
	                    if(bmThumb == null)
	                    {
	                        bmThumb = BitmapUtils.decodeScaledBitmap(imagepath, colWidth, colWidth);
	                    }
	                    if (bmThumb != null) 
	                    {
	                        // A successful bitmap is cached under its path even if the task is
	                        // later cancelled, so the next getView for that path can skip loading.
	                        cacheBitmap(imagepath, bmThumb);
	                        return bmThumb;
	                    }
	                }
	            }
	            return null;
	        }
 
	                @Override
	                protected void onPostExecute(Bitmap bmp) 
	                {
	                    showBitmap(bmp);
	                }

	        protected void showBitmap(Bitmap bmp)
	        {
	            // A cancelled task never draws; it falls to the branch below.
	            if (isCancelled()) {
	                bmp = null;
	            }
	            if (imageViewRef != null && bmp != null) 
	            {
	                final ImageView imageView = imageViewRef.get();
	                final ThumbnailTask bitmapWorkerTask = getLoadTask(imageView);
	                // Change bitmap only if this process is still associated with it
	                if (this == bitmapWorkerTask) 
	                {
	                    if (imageView != null) 
	                    {
	                        imageView.setImageBitmap(bmp);
	                    }
	                }
	            } 
	            else {
	                final ImageView imageView = imageViewRef.get();
	                if (imageView != null && this == getLoadTask(imageView)) 
	                {
	                    // With no bitmap, a grey fill replaces the placeholder, but only while
	                    // this task still owns the view.
	                    imageView.setImageResource(R.color.grey_1);
	                }
	            }
	        }
    }
	 
	 
	 static class ThumbnailDrawable extends BitmapDrawable 
	 {
		    /**
		     * A weak reference, so the drawable alone does not keep its task reachable once the
		     * task is otherwise released.
		     */
		    private final WeakReference<ThumbnailTask> mTask;
		 
		    public ThumbnailDrawable(Resources res, Bitmap bitmap, ThumbnailTask task) 
		    {
		        super(res, bitmap);
		        mTask = new WeakReference<ThumbnailTask>(task);
		    }
		 
		    public ThumbnailTask getTask() 
		    {
		        return mTask.get();
		    }
	}

	public void cacheBitmap(String key, Bitmap bitmap) {

		// Only the first bitmap stored for a path is kept; later puts for the same key are
		// ignored.
		if (getCachedBitmap(key) == null) {
			mMemoryCache.put(key, bitmap);
		}

	}

	public Bitmap getCachedBitmap(String key) {
		return mMemoryCache.get(key);
	}
}
