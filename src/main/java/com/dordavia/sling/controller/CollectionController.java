/*
 * Keeps the app's audio and note collections as JSON lists in files under the collection category
 * directory, and reconciles them with the files found on disk. It also manages a one-time download
 * of three collection zips (images, docs, audio) from S3 into sling_collection.
 * CollectionController is a lazily created singleton whose list setters and add/remove calls
 * rewrite the matching JSON file at once. preLoadCollectionData starts the downloads;
 * S3CollectionsDownloadListener marks each type done in SettingsManager, unzips it and finishes
 * the extraction, or schedules a retry a minute later on failure. MediaRefreshTask reconciles
 * MediaStore image thumbnail rows for the collection in the background.
 */
package com.dordavia.sling.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.dordavia.sling.model.AudioCollectionItem;
import com.dordavia.sling.model.AudioCollectionList;
import com.dordavia.sling.model.NotesCollectionItem;
import com.dordavia.sling.model.NotesCollectionList;
import com.dordavia.sling.ui.ServiceInvoker;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.MediaDownloadInfo;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StoragePaths.Category2;
import com.dordavia.sling.util.StoragePaths.MediaType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CollectionController {
	/**
	 * Filled only by loadAudioList, since the constructor loads nothing; getAudioList,
	 * setAudioList and the add/remove methods therefore need a prior load or sync to find it
	 * non-null.
	 */
	private AudioCollectionList audioCollection;
	private NotesCollectionList notesCollection;
	private BackgroundHandler handler;
	/**
	 * Lets startImageRefresh keep at most one image refresh running: a new task is created only
	 * when none exists or the previous one has finished.
	 */
	private MediaRefreshTask imageRefreshTask = null;
	private MediaRefreshTask pendingTask = null;
	/**
	 * Set by the constructor; the static thumbnail helpers read it, so they depend on getInstance
	 * having been called first.
	 */
	public static ContentResolver contentResolver;
	public static final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static final Uri imageThumbnailsUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	public static final Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	public static final Uri videoThumbnailsUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
	/**
	 * Maps a MediaStore image id to its thumbnail file path, filled by loadThumbnailIds.
	 * removeStaleImageThumbnails removes the ids still backed by collection images, so the ids
	 * left over are the ones deleteThumbnailRows deletes.
	 */
	private HashMap<Long, String> imageThumbnailIds = new HashMap<Long, String>();
	private HashMap<Long, String> videoThumbnailIds = new HashMap<Long, String>();
	/**
	 * Shared by the downloads started from this class. It looks each transfer id up in
	 * S3FileTransferHelper's observer map, so a transfer not registered there is ignored on state
	 * change.
	 */
	private S3CollectionsDownloadListener downloadListener = null;
	private S3CollectionsDownloadListener retryListener = null;
	/**
	 * Posted by scheduleRetry one minute after a failed image download. It starts the download
	 * again only while IS_COLLECTION_IMAGES_DOWNLOADED is still false, and it uses the same remote
	 * key and local path as preLoadCollectionData, so a completion in between makes the retry do
	 * nothing.
	 */
	private Runnable retryImagesRunnable = new Runnable(){

		@Override
		public void run() {
			boolean status = SettingsManager.getInstance().getBoolean(
					"IS_COLLECTION_IMAGES_DOWNLOADED", false);
			if (!status) {
				AppLogger.log(Log.INFO, "CollectionController",	"Retrying Collection Images Download ");
				if (retryListener==null)
					retryListener = new S3CollectionsDownloadListener();
				
				//S3 download
				String localFile = StoragePaths.getAppDir() + File.separator +
						"sling_collection" + File.separator + "images" + ".zip";
				S3FileTransferHelper s3Helper = S3FileTransferHelper.getInstance();
				int observerId = s3Helper.downloadFile(s3Helper.getTutorCollectionsFolder() + "images" + ".zip", localFile, downloadListener);
				// Registered as in preLoadCollectionData, so that the listener extracts the retried zip.
				if (observerId != -1)
					s3Helper.getTransferObservers().put(observerId, new MediaDownloadInfo(1, localFile));
			}			
		}
	};
	
	/**
	 * Audio counterpart of the image retry: it checks IS_COLLECTION_AUDIOS_DOWNLOADED, downloads
	 * audio.zip and registers the transfer with media type 3.
	 */
	private Runnable retryAudiosRunnable = new Runnable(){

		@Override
		public void run() {
			boolean status = SettingsManager.getInstance().getBoolean(
					"IS_COLLECTION_AUDIOS_DOWNLOADED", false);
			if (!status) {
				AppLogger.log(Log.INFO, "CollectionController",	"Retrying Collection Audios Download ");
				if (retryListener==null)
					retryListener = new S3CollectionsDownloadListener();
				
				//S3 download
				String localFile = StoragePaths.getAppDir() + File.separator +
						"sling_collection" + File.separator + "audio" + ".zip";
				
				S3FileTransferHelper s3Helper = S3FileTransferHelper.getInstance();
				int observerId = s3Helper.downloadFile(s3Helper.getTutorCollectionsFolder() + "audio" + ".zip", localFile, downloadListener);
				// Registered as in preLoadCollectionData, so that the listener extracts the retried zip.
				if (observerId != -1)
					s3Helper.getTransferObservers().put(observerId, new MediaDownloadInfo(3, localFile));
			}			
		}
	};
	
	/**
	 * Docs counterpart of the image retry: it checks IS_COLLECTION_DOCS_DOWNLOADED, downloads
	 * doc.zip and registers the transfer with media type 2.
	 */
	private Runnable retryDocsRunnable = new Runnable(){

		@Override
		public void run() {
			boolean status = SettingsManager.getInstance().getBoolean(
					"IS_COLLECTION_DOCS_DOWNLOADED", false);
			if (!status) {
				AppLogger.log(Log.INFO, "CollectionController",	"Retrying Collection Docs Download ");
				if (retryListener==null)
					retryListener = new S3CollectionsDownloadListener();
				 
				//S3 download
				String localFile = StoragePaths.getAppDir() + File.separator +
						"sling_collection" + File.separator + "doc" + ".zip";
				
				S3FileTransferHelper s3Helper = S3FileTransferHelper.getInstance();
				int observerId = s3Helper.downloadFile(s3Helper.getTutorCollectionsFolder() + "doc" + ".zip", localFile, downloadListener);
				// Registered as in preLoadCollectionData, so that the listener extracts the retried zip.
				if (observerId != -1)
					s3Helper.getTransferObservers().put(observerId, new MediaDownloadInfo(2, localFile));
			}			
		}
	};
	
	/**
	 * Creates the single instance on the first call. That call needs UtterApp.appContext to be
	 * set, because the constructor reads its content resolver.
	 */
	public static CollectionController getInstance(){
		if (instance == null){
			instance = new CollectionController();
		}
		return instance;
	}
	
	private static CollectionController instance = null;
	
	private CollectionController(){
		contentResolver = UtterApp.appContext.getContentResolver();
		initialize();
	}
	
	public ArrayList<AudioCollectionItem> getAudioList(){
		return audioCollection.getAudioList();
	}
	
	public void setAudioList(ArrayList<AudioCollectionItem> audioList){
		audioCollection.setAudioList(audioList);
		saveAudioList();
	}	
	
	/**
	 * Inserts at the given index and rewrites the whole JSON file; an index outside 0..size makes
	 * ArrayList.add throw before anything is saved.
	 */
	public void addAudio(int index, AudioCollectionItem audioItem){
		audioCollection.getAudioList().add(index,audioItem);
		saveAudioList();
	}
	
	/**
	 * An index outside 0..size-1 makes remove throw, and the file is then left as it was.
	 */
	public void removeAudio(int index){
		audioCollection.getAudioList().remove(index);
		saveAudioList();
	}
	
	public ArrayList<NotesCollectionItem> getNotesList(){
		return notesCollection.getNotesList();
	}
	
	public void setNotesList(ArrayList<NotesCollectionItem> notesList){
		notesCollection.setNotesList(notesList);
		saveNotesList();
	}
	
	/**
	 * Notes counterpart of addAudio: the index must lie in 0..size, and the notes file is
	 * rewritten after the insert.
	 */
	public void addNote(int index, NotesCollectionItem noteItem){
		notesCollection.getNotesList().add(index,noteItem);
		saveNotesList();
	}
	
	/**
	 * An index outside 0..size-1 makes remove throw before saveNotesList runs.
	 */
	public void removeNote(int index){
		notesCollection.getNotesList().remove(index);
		saveNotesList();
	}
	
	
	
   	/*****************************
	 * Load and Save functions
	 * **************************/

	public boolean loadAudioList(){
		// Returns true only when the file exists and parses into a non-null list. A missing file,
		// null text or a null parse result leaves a new AudioCollectionList in place; an exception
		// keeps the previously loaded list if there is one, and otherwise also starts a new one.
		boolean ret = false;
		
		String audioCollectionPath = audioCollectionPath();
		if (FileUtils.fileExists(audioCollectionPath)){
			try{
				String  data = FileUtils.readFileText(audioCollectionPath);
				if (data != null){
					audioCollection = JsonUtils.fromJson(data,AudioCollectionList.class);
					if ( audioCollection != null ){
						ret = true;
					}else{
						audioCollection = new AudioCollectionList();
					}
				}else{
					audioCollection = new AudioCollectionList();
				}
			}catch(Exception e){
				e.printStackTrace();
				if (audioCollection == null) audioCollection = new AudioCollectionList();
			}
			
		}else{
			// A missing data file is created here, so the next load and the saves find a file at
			// this path.
			FileUtils.createFile(audioCollectionPath);	//Create an empty file
			audioCollection = new AudioCollectionList();
		}
		
		return ret;
	}
	
	public boolean loadNotesList(){
		// Same flow as loadAudioList, applied to the notes file: true only for a parsed non-null
		// list. Otherwise notesCollection ends as a new NotesCollectionList, or keeps its earlier
		// value after an exception.
		boolean ret = false;
		
		String audioCollectionPath = notesCollectionPath();
		if (FileUtils.fileExists(audioCollectionPath)){
			try{
				String  data = FileUtils.readFileText(audioCollectionPath);
				if (data != null){
					notesCollection = JsonUtils.fromJson(data,NotesCollectionList.class);
					if ( notesCollection != null ){
						ret = true;
					}else{
						notesCollection = new NotesCollectionList();
					}
				}else{
					notesCollection = new NotesCollectionList();
				}
			}catch(Exception e){
				e.printStackTrace();
				if (notesCollection == null) notesCollection = new NotesCollectionList();
			}
			
		}else{
			FileUtils.createFile(audioCollectionPath);	//Create an empty file
			notesCollection = new NotesCollectionList();
		}
		
		return ret;
	}
	
	/**
	 * Keys are absolute paths so they can be matched against the file paths stored in collection
	 * items during sync. Sub-directories are skipped. A missing or unreadable directory gives an
	 * empty map, because File.listFiles returns null in that case.
	 */
	public HashMap<String, File> listFiles(String dirPath){
		File directory = new File(dirPath);
		HashMap<String, File> files =  new HashMap<String, File>(); 
		File[] fList = directory.listFiles();
		if (fList!=null){
			for (int i=0; i<fList.length;i++){
				if (fList[i].isDirectory())	continue;	//discard sub-directories
				files.put(fList[i].getAbsolutePath(), fList[i]);
			}
		}
		
		return files;
		
	}
    
	/**
	 * Called after every list change; it serializes the whole collection to UTF-8 JSON, so even a
	 * single add or remove rewrites every entry.
	 */
	public void saveAudioList(){
		
		String text = JsonUtils.toJson(audioCollection);
		byte[] content = text.getBytes(Charset.forName("UTF-8"));
		FileUtils.writeBytes(audioCollectionPath(),content, false);
	}
	
	public void saveNotesList(){
		String text = JsonUtils.toJson(notesCollection);
        byte[] content = text.getBytes(Charset.forName("UTF-8"));
        FileUtils.writeBytes(notesCollectionPath(),content, false);
	}
	
	/**
	 * Reconciles the saved audio list with the files in the collection audio media directory and
	 * in sling_collection/audio. Listed items whose file is gone are dropped, unlisted files with
	 * audio and a duration become new items, and the result is sorted and saved.
	 */
	public void syncAudioCollection(){
		loadAudioList();
		ArrayList<AudioCollectionItem> audioList = getAudioList();
		HashMap<String, File> files = listFiles(StoragePaths.getMediaDir(Category2.COLLECTION, MediaType.AUDIO));
		HashMap<String, File> sdFiles = listFiles(StoragePaths.getAppDir()+File.separator+"sling_collection"+File.separator+"audio");
		// Both maps are keyed by absolute path, so a path found in both listings appears only once
		// after putAll.
		if(sdFiles!=null && !sdFiles.isEmpty()){
			files.putAll(sdFiles);
		}
		if (files!=null){
			// Each listed item whose path is on disk has that path removed from files, so files
			// ends up holding only unlisted paths. An item with no file is removed through the
			// iterator, which avoids a ConcurrentModificationException. Example: list [a, b] and
			// disk {a, c} leave list [a] and files {c}.
			if (audioList != null && !audioList.isEmpty()){
				Iterator<AudioCollectionItem> it = audioList.iterator();
				while (it.hasNext()) {
					AudioCollectionItem e = it.next();
					//Check if we can find the file mentioned in e on disk
					
					if (files.get(e.getFilePath()) != null){
						//Item exists in the collection, remove its path from the new files
						files.remove(e.getFilePath());
					}else{
						it.remove();
						continue;
					}
					
				}
			}
			Set<String> newIds = files.keySet();
			if (!newIds.isEmpty()){
				
				// One retriever serves every new path and is released once after the loop. A path
				// it cannot open or read is skipped.
				MediaMetadataRetriever md = new MediaMetadataRetriever();
				for (String key : newIds){
					File file = files.get(key);
					String hasAudio = null;
					try{
						md.setDataSource(key);
						hasAudio = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);	
					}catch(Exception e1){
						continue;
					}
					
					// A file is added only when its metadata reports audio and gives a duration.
					// The item's name is the base name of the path, and its time stamp is the
					// file's last-modified time.
					if (hasAudio !=null && hasAudio.equalsIgnoreCase("yes")){
						//This is a new audio file; Update our list
						String duration = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						if (duration == null) continue;
						// Only setDataSource and the has-audio read sit inside the try, so a
						// duration text that Long.parseLong cannot read ends the method with a
						// NumberFormatException.
						audioList.add(new AudioCollectionItem(key, 
								StoragePaths.getBaseName(key, false), 
								file.lastModified(),
								Long.parseLong(duration)));
					}
				}
				try{ md.release(); }catch(Exception e1){}
			}
			
			// Sorts newest first by time stamp, with file name deciding ties. Example: items (200,
			// b), (100, c) and (100, a) order as b, a, c.
			Collections.sort(audioList, new Comparator<AudioCollectionItem>(){
				
				@Override
				public int compare(AudioCollectionItem lhs, AudioCollectionItem rhs) {
					if (lhs.getTimeStamp() < rhs.getTimeStamp())
						return 1;
					else if (lhs.getTimeStamp() > rhs.getTimeStamp())
							return -1;
					else
						return lhs.getFileName().compareTo(rhs.getFileName());
			}
			});
			// setAudioList stores the pruned and extended list and writes it back to the data
			// file.
			setAudioList(audioList);
		}else{
			setAudioList(audioList);
		}
	}
	
	/**
	 * Same reconciliation as syncAudioCollection, using the collection note directory and
	 * sling_collection/doc. An unlisted file becomes a note only when FileUtils reports
	 * text/plain, and its whole text is read into the item.
	 */
	public void syncNotesCollection(){
		loadNotesList();
		ArrayList<NotesCollectionItem> notesList = getNotesList();
		HashMap<String, File> files = listFiles(StoragePaths.getMediaDir(Category2.COLLECTION, MediaType.NOTE));
		HashMap<String, File> sdFiles = listFiles(StoragePaths.getAppDir()+File.separator+"sling_collection"+File.separator+"doc");
		if(sdFiles!=null && !sdFiles.isEmpty()){
			files.putAll(sdFiles);
		}
		if (files!=null){
			if (notesList != null && !notesList.isEmpty()){
				Iterator<NotesCollectionItem> it = notesList.iterator();
				while (it.hasNext()) {
					NotesCollectionItem e = it.next();
					//Check if we can find the file mentioned in e on disk
					if (files.get(e.getFilePath()) != null){
						//Item exists in the collection, remove its path from the new files
						files.remove(e.getFilePath());
					}else{
						it.remove();
						continue;
					}
					
				}
			}
			Set<String> newIds = files.keySet();
			if (!newIds.isEmpty()){
				
				for (String key : newIds){
					File file = files.get(key);
					
					String mimeType = FileUtils.getMimeType(file);
					
					if (mimeType!=null && mimeType.equalsIgnoreCase("text/plain")){
						
						//This is a new note file; Update our list
						try {
							// A read failure skips only that file; the remaining new files are
							// still added.
							notesList.add(new NotesCollectionItem(key, FileUtils.readFileText(key), file.lastModified()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}				
				}
			}
			
			// Newest first, like the audio sort, but equal time stamps are ordered by note text
			// instead of file name.
			Collections.sort(notesList, new Comparator<NotesCollectionItem>() {
			
			@Override
			public int compare(NotesCollectionItem lhs,
					NotesCollectionItem rhs) {
				if (lhs.getTimeStamp() < rhs.getTimeStamp())
					return 1;
				else if (lhs.getTimeStamp() > rhs.getTimeStamp())
						return -1;
				else
					return lhs.getNoteText().compareTo(rhs.getNoteText());
		}
		});
			setNotesList(notesList);
		}else{
			setNotesList(notesList);
		}
	}

	/**
	 * Both data files sit in the collection category directory from StoragePaths, which is apart
	 * from the sling_collection download folder that the sync also scans.
	 */
	public static String audioCollectionPath(){
		String dataFile = "audiocollection.data";
		dataFile =  StoragePaths.getCategoryDir(Category2.COLLECTION)
				+ File.separator + dataFile;
		return dataFile;
	}
	
	public static String notesCollectionPath(){
		String dataFile = "doccollection.data";
		dataFile =  StoragePaths.getCategoryDir(Category2.COLLECTION)
				+ File.separator + dataFile;
		return dataFile;
	}
	
	/**
	 * Selects rows whose DATA path contains the sling_collection folder path, since the LIKE
	 * pattern has % on both sides, and orders them by sortBy descending.
	 * MediaStore.Images.Media.DATA is the shared _data column, so the same selection also works on
	 * the video table.
	 */
	public Cursor queryCollectionMedia(Uri uri, String sortBy){
		String selection = MediaStore.Images.Media.DATA + " like ? ";
		String sort = sortBy + " DESC";
		String dirPath = StoragePaths.getAppDir()+File.separator+"sling_collection"+File.separator;
		String[] args = new String[]{"%"+dirPath+"%"};
		return contentResolver.query(uri, null, selection, args, sort);
	}
	
	/**
	 * Returns every row of the table unfiltered, sorted by sortBy descending. The cursor may be
	 * null, and the callers check for it.
	 */
	public Cursor queryMediaSorted(Uri uri, String sortBy){
		String sort = sortBy + " DESC";
		return contentResolver.query(uri, null, null, null, sort);
	}
	
    /**
     * Media Refresh Task
     */
	public void startImageRefresh(){
		// A call made while a refresh is running is dropped, not queued. The task is created with
		// its video flag false, so this path refreshes images only.
		if (imageRefreshTask == null || 
				imageRefreshTask.getStatus() == AsyncTask.Status.FINISHED){
			imageRefreshTask = new MediaRefreshTask(false);
			imageRefreshTask.execute();
		}
	}
	
	/**
	 * Background steps run in a fixed order: request a scan of external storage, load the
	 * thumbnail ids, drop the ids still backed by collection media (requesting their thumbnails
	 * where needed), then delete the thumbnail rows of the ids left over.
	 */
	class MediaRefreshTask extends AsyncTask{
		boolean video = false;
		public MediaRefreshTask(boolean isVideo){
			video = isVideo;
		}
		@Override
		protected Boolean doInBackground(Object... params) {
			// Make the media scanner aware of the changes
			scanMediaFile(String.valueOf(Environment.getExternalStorageDirectory()));
			
			//Get the ids and paths for all thumbnails
			loadThumbnailIds(video);
			
			if (video){
				removeStaleVideoThumbnails();
			}else{
				removeStaleImageThumbnails();
			}
			
			// This must come after the stale-thumbnail pass, because every id still in the map at
			// this point has its thumbnail row deleted.
			deleteThumbnailRows(video);
			
			return true;
		}
		
		@Override
	    protected void onPostExecute(Object result) {
	        // Runs on the main thread. doInBackground returns true in every case, so onRefreshed
	        // passes on the video or the image service code.
	        onRefreshed((Boolean) result);
	    }
		
		protected void onRefreshed(Boolean ret){
			if (ret){
				if(video){
					ServiceInvoker.invokeService(13, 65, null);
				}else{
					ServiceInvoker.invokeService(13, 64, null);
				}
			}
			super.onPostExecute(ret);
		}
	}
	
	/**
	 * Reads each thumbnail row of the chosen kind into the matching id-to-path map. If two rows
	 * share a media id, the later row's path replaces the earlier one.
	 */
	private void loadThumbnailIds(boolean video){
		Cursor c = null;
		if (video){
			
			c = queryMediaSorted(videoThumbnailsUri, MediaStore.Video.Thumbnails.VIDEO_ID);
			if (c!=null){
				if(c.getCount() > 0){
					if (c.moveToFirst()){
						int pathColumn = c.getColumnIndex(MediaStore.Video.Thumbnails.DATA);
						int infoColumn = c.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID);
						do{
							String path = c.getString(pathColumn);
							long id = c.getLong(infoColumn);
							videoThumbnailIds.put(new Long(id), path);
						}while(c.moveToNext());
					}	
				}

				c.close();
			}
		}else{
			c = queryMediaSorted(imageThumbnailsUri, MediaStore.Images.Thumbnails.IMAGE_ID);
			if (c!=null){
				
				if(c.getCount() > 0){
					if (c.moveToFirst()){
						int pathColumn = c.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
						int infoColumn = c.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
						do{
							String path = c.getString(pathColumn);
							long id = c.getLong(infoColumn);
							imageThumbnailIds.put(new Long(id), path);
						}while(c.moveToNext());
					}
				}
				c.close();
			}
		}
	}
	
	/**
	 * Requesting a MINI_KIND thumbnail also makes MediaStore generate one when it is missing, and
	 * the stale-thumbnail passes rely on that to recreate thumbnails. Any exception yields null.
	 */
	public static Bitmap getImageThumbnail(long id){
		Bitmap bm = null;
		try{
			bm = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		}catch(Exception e){
			// no thumbnail available; return null
		}
		return bm;
	}
	
	public static Bitmap getVideoThumbnail(long id){
		Bitmap bm = null;
		try{
			bm = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		}catch(Exception e){
			// no thumbnail available; return null
		}
		return bm;
	}
	/**
	 * For each collection image, its thumbnail is looked up by image id. A known thumbnail whose
	 * file is gone is regenerated, and an unknown one is generated. Known ids are removed from the
	 * map so that their rows survive deleteThumbnailRows. Example: map {5, 9} and collection ids
	 * {5} leave {9} for deletion.
	 */
	private void removeStaleImageThumbnails(){
		Cursor c = null;
		c = queryCollectionMedia(imagesUri, MediaStore.Images.Media._ID);
		if (c!=null){
			if(c.getCount() > 0){
				if (c.moveToFirst()){
					int pathColumn = c.getColumnIndex(MediaStore.Images.Media._ID);
					do{
						long id = c.getLong(pathColumn);
						String path = imageThumbnailIds.get(id);
						if(path != null){
							//The thumbnail exists
							//Did the file get deleted ?
							if (!FileUtils.fileExists(path)){
								getImageThumbnail(id);
							}
							imageThumbnailIds.remove(id);
						}else{
							//The thumbnail has to be re-created
							getImageThumbnail(id);
						}
						
					}while(c.moveToNext());
				}
			}

			c.close();
		}
	}
	
	/**
	 * Video counterpart of removeStaleImageThumbnails, working on collection videos and
	 * videoThumbnailIds.
	 */
	private void removeStaleVideoThumbnails(){
		Cursor c = null;
		c = queryCollectionMedia(videosUri, MediaStore.Video.Media._ID);
		if (c!=null){
			if(c.getCount() > 0){
				if (c.moveToFirst()){
					int pathColumn = c.getColumnIndex(MediaStore.Video.Media._ID);
					do{
						long id = c.getLong(pathColumn);
						String path = videoThumbnailIds.get(id);
						if(path != null){
							//The thumbnail exists
							//did the file get deleted
							if (!FileUtils.fileExists(path)){
								getVideoThumbnail(id);
							}
							videoThumbnailIds.remove(id);
						}else{
							//The thumbnail has to be re-created
							getVideoThumbnail(id);
						}
						
					}while(c.moveToNext());
				}
			}
			c.close();
		}
	}
	
	/**
	 * Issues one delete per id still in the chosen map, with the id written straight into the
	 * where clause, so only thumbnails not claimed by collection media lose their rows.
	 */
	private void deleteThumbnailRows(boolean video){
		if(video){
			if (videoThumbnailIds != null && !videoThumbnailIds.isEmpty()){
				Set<Long> oldIds = videoThumbnailIds.keySet();
			
				for (Long id : oldIds){
					contentResolver.delete(videoThumbnailsUri, 
							MediaStore.Video.Thumbnails.VIDEO_ID+"="+id, null);
				}
			}
		}else{
			if (imageThumbnailIds != null && !imageThumbnailIds.isEmpty()){
				Set<Long> oldIds = imageThumbnailIds.keySet();
			
				for (Long id : oldIds){
					contentResolver.delete(imageThumbnailsUri, 
							MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id, null);
				}
			}
		}
	}
	
	/**
	 * Starts an asynchronous scan and returns at once. The completion callback is empty, so a
	 * caller cannot wait for the scan to finish.
	 */
	public void scanMediaFile(String path) {
		MediaScannerConnection.scanFile(UtterApp.appContext,
				new String[] { path }, null,    //Mime types
		        new MediaScannerConnection.OnScanCompletedListener() {
		            @Override
		            public void onScanCompleted(String path, Uri uri) {
		            	
		            }
		        });
	}
	
	/**
	 * Inserts one MediaStore Images row per file below dir, recursing into sub-directories, with
	 * only the path and the given MIME type set. A dir that does not exist inserts nothing.
	 */
	public void insertMediaRecursively(File dir, String mimeType){
		if (dir.exists()) {
	        File[] files = dir.listFiles();
	        for (int i = 0; i < files.length; ++i) {
	            File file = files[i];
	            if (file.isDirectory()) {
	            	insertMediaRecursively(file, mimeType);
	            } else {
	                ContentValues values = new ContentValues();
	                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
	                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

	                UtterApp.appContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	            }
	        }
	    }
	}
	
	/**
	 * Starts the first download only when sling_collection does not exist yet. When it does exist,
	 * the method only makes sure that images and audio each hold a .nomedia file, which tells the
	 * media scanner to skip those folders, and then returns.
	 */
	public void preLoadCollectionData(){
		File collectionsDir = new File(StoragePaths.getAppDir()+File.separator+"sling_collection");
		AppLogger.log(Log.INFO,"CollectionController","preLoadCollectionData: collectionsDir.exists() = "+collectionsDir.exists());
		if (collectionsDir.exists()){
			
			//Create .nomedia files in folders images & audio
			File nomediaIm = new File(StoragePaths.getAppDir()+File.separator+"sling_collection"+File.separator+"images"+File.separator+".nomedia");	
			if (!nomediaIm.exists())
				try {
					nomediaIm.createNewFile();
				} catch (IOException e1) {
					AppLogger.log(Log.INFO,"CollectionController","Error creating .nomedia file");
				}
			File nomediaAu = new File(StoragePaths.getAppDir()+File.separator+"sling_collection"+File.separator+"audio"+File.separator+".nomedia");
			if (!nomediaAu.exists())
				try {
					nomediaAu.createNewFile();
				} catch (IOException e) {
					AppLogger.log(Log.INFO,"CollectionController","Error creating .nomedia file");
				}
			return;
			
		}
		
		// The three downloads start from a background handler. Each transfer is registered in the
		// helper's observer map with its media type (1 images, 2 docs, 3 audio), so the listener
		// can tell which zip a state change refers to.
		new BackgroundHandler().post(new Runnable() {
			
			@Override
			public void run() {
				
				if (downloadListener==null)
					downloadListener = new S3CollectionsDownloadListener();
				
				//Images
				String localFileIm = StoragePaths.getAppDir() + File.separator +
						"sling_collection" + File.separator + "images" + ".zip";
				S3FileTransferHelper s3Helper = S3FileTransferHelper.getInstance();
				int observerId = s3Helper.downloadFile(s3Helper.getTutorCollectionsFolder() + "images" + ".zip", localFileIm, downloadListener);
				if(observerId != -1){
					s3Helper.getTransferObservers().put(observerId, new MediaDownloadInfo(1, localFileIm));
				}
				
				//Docs
				String localFileDocs = StoragePaths.getAppDir() + File.separator +
						"sling_collection" + File.separator + "doc" + ".zip";
				s3Helper = S3FileTransferHelper.getInstance();
				observerId = s3Helper.downloadFile(s3Helper.getTutorCollectionsFolder() + "doc" + ".zip", localFileDocs, downloadListener);
				if(observerId != -1){
					s3Helper.getTransferObservers().put(observerId, new MediaDownloadInfo(2, localFileDocs));
				}
				
				
				//Audios
				String localFileAudios = StoragePaths.getAppDir() + File.separator +
						"sling_collection" + File.separator + "audio" + ".zip";
				s3Helper = S3FileTransferHelper.getInstance();
				observerId = s3Helper.downloadFile(s3Helper.getTutorCollectionsFolder() + "audio" + ".zip", localFileAudios, downloadListener);
				if(observerId != -1){
					s3Helper.getTransferObservers().put(observerId, new MediaDownloadInfo(3, localFileAudios));
				}
			}
		});
	}
	
	
	/**
	 * Handles state changes for the transfers registered by this class. On COMPLETED it removes
	 * the observer entry, sets the type's done flag, unzips, finishes extraction on success and
	 * notifies the service in both outcomes. On FAILED it schedules a retry; CANCELED is only
	 * logged.
	 */
	class S3CollectionsDownloadListener implements TransferListener{

		@Override
		public void onStateChanged(int id, TransferState state) {
			AppLogger.log(Log.INFO, "S3CollectionsDownloadListener: onStateChanged: state = "+state);
			S3FileTransferHelper s3Helper = S3FileTransferHelper.getInstance();
			
			// Invoked when the state of the download observer changes
			MediaDownloadInfo mediaInfo = s3Helper.getTransferObservers().get(id);
			AppLogger.log(Log.INFO, "S3CollectionsDownloadListener: onStateChanged: mediaInfo "+(mediaInfo == null?"is null":"is not null"));
			// A transfer not in the observer map, such as one whose entry was removed on
			// completion, is ignored.
			if(mediaInfo == null){
				return;
			}
			
			int mediaType = mediaInfo.getMediaType();
		    switch(state){
		        case COMPLETED:
		        	// Generally this marks the download observer 
		        	//finished successfully from the perspective of S3
		        	AppLogger.log(Log.INFO, "S3CollectionsDownloadListener: Collections Downloaded."+mediaType);
	                // Clean up the observer entry
		        	s3Helper.getTransferObservers().remove(id);
		        	// The name starts with a separator so the full path ends in
		        	// sling_collection/images.zip for type 1, doc.zip for 2 and audio.zip for 3.
		        	// Any other type gives sling_collection/.zip.
		        	String destName = File.separator;
					switch (mediaType) {
					case 1:
						SettingsManager.getInstance().putBoolean(
								"IS_COLLECTION_IMAGES_DOWNLOADED", true);
						destName += "images";
						break;
					case 2:
						SettingsManager.getInstance().putBoolean(
								"IS_COLLECTION_DOCS_DOWNLOADED", true);
						destName += "doc";
						break;
					case 3:
						SettingsManager.getInstance().putBoolean(
								"IS_COLLECTION_AUDIOS_DOWNLOADED", true);
						destName += "audio";
						break;

					default:
						break;
					}
					destName += ".zip";
		        	
		        	// The done flag is already set at this point. If unzipping fails the zip
		        	// stays, and resumePendingDownloads later finds a done flag together with a
		        	// zip and retries the extraction.
		        	boolean isUnzipped = StoragePaths.unzipToCollection(StoragePaths.getAppDir() + 
		        			File.separator + "sling_collection" + destName);
		        	
		        	if(isUnzipped){
		        		finishExtraction(mediaType);
		        	}
					
		        	
					ServiceInvoker.invokeService(8, 104, mediaType);
					break;
		        case CANCELED:
					AppLogger.log(Log.INFO, "CollectionController", "S3CollectionsDownloadListener: Collections Download Cancelled.");
		            break;
		        case FAILED:
					AppLogger.log(Log.INFO, "CollectionController", "S3CollectionsDownloadListener: Collections Download Failed.");
					// scheduleRetry clears this type's done flag and reposts its retry runnable.
					scheduleRetry(mediaType);

		            break;
		        default:
		            break;
		    }
		}

		@Override
		public void onProgressChanged(int id, long current, long total) {
		}

		@Override
		public void onError(int id, Exception ex) {
			AppLogger.log(Log.DEBUG, "CollectionController", "S3CollectionsDownloadListener:onError");
		}
		
	}
	
	/**
	 * Ready means all three done flags are set and none of the three zips remains.
	 * finishExtraction deletes a zip after a successful extraction, so a leftover zip marks an
	 * extraction that has not finished.
	 */
	public boolean isCollectionReady(){
		boolean isCollectionReady = false;
		boolean imagesDone = SettingsManager.getInstance().getBoolean(
				"IS_COLLECTION_IMAGES_DOWNLOADED", false);
		boolean audiosDone = SettingsManager.getInstance().getBoolean(
				"IS_COLLECTION_AUDIOS_DOWNLOADED", false);
		boolean docsDone = SettingsManager.getInstance().getBoolean(
				"IS_COLLECTION_DOCS_DOWNLOADED", false);
		
		// All downloads are done and no zip is left waiting for extraction
		isCollectionReady = imagesDone && audiosDone && docsDone && !hasZip(1) 
				&& !hasZip(3)
				&& !hasZip(2);
		return isCollectionReady;
	}
	
	private boolean hasZip(int mediaType){
		boolean hasZip = false;
		String zipPath = zipPath(mediaType);
		hasZip = new File(zipPath).exists();
		return hasZip;
		
	}
	
	/**
	 * Maps a media type code to its zip path: 1 gives sling_collection/images.zip, 2 gives doc.zip
	 * and 3 gives audio.zip. Other codes give sling_collection/.zip.
	 */
	private String zipPath(int mediaType){
		String destName = File.separator;
		switch (mediaType) {
		case 1:
			destName += "images";
			break;
		case 2:
			destName += "doc";
			break;
		case 3:
			destName += "audio";
			break;

		default:
			break;
		}
		destName += ".zip"; 
    	String zipPath = StoragePaths.getAppDir() + File.separator + "sling_collection" + destName;
    	return zipPath;
	}
	
	/**
	 * Does the per-type work after an extraction. Images get MediaStore rows, a thumbnail refresh,
	 * a .nomedia file and removal of .DS_Store files; audio gets a .nomedia file; docs get nothing
	 * extra. Each type then has its zip deleted, which isCollectionReady checks.
	 */
	private void finishExtraction(int mediaType){
		if(mediaType == 1){
			//Recursively insert media to the device's DB
			File images = new File(StoragePaths.getAppDir() + File.separator +
					"sling_collection" + File.separator + "images");
			// Rows that name a file path can be written only before scoped storage (Android 10).
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				insertMediaRecursively(images,"image/*");
			// The refresh follows the insert so the thumbnail pass can see the rows just added.
			startImageRefresh();
			
			File nomedia = new File(StoragePaths.getAppDir() + File.separator +
					"sling_collection" + File.separator + "images" + File.separator + ".nomedia");
			if (!nomedia.exists())
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					AppLogger.log(Log.INFO,"CollectionController","Error creating .nomedia file");
				}
			StoragePaths.deleteFilesNamed(StoragePaths.getAppDir() + File.separator +"sling_collection" + File.separator + "images",".DS_Store");
		}else if (mediaType == 3){
			File nomedia2 = new File(StoragePaths.getAppDir() + File.separator +
					"sling_collection" + File.separator + "audio" + File.separator + ".nomedia");
			if (!nomedia2.exists())
				try {
					nomedia2.createNewFile();
				} catch (IOException e) {
					AppLogger.log(Log.INFO,"CollectionController","Error creating .nomedia file");
				}
		}
		 
		String zipPath = zipPath(mediaType);
		            
		FileUtils.deleteFile(zipPath);
		AppLogger.log(Log.INFO, "CollectionController","S3CollectionsDownloadListener: Collections zip deleted "+zipPath);

	}
	
    /**
     * Downloads one zip again on a background handler with the shared listener, registering it
     * like preLoadCollectionData. destName must be images, doc or audio to match the remote key
     * and the zipPath of mediaType.
     */
    private void downloadCollectionZip(final int mediaType, final String destName){
		new BackgroundHandler().post(new Runnable() {
			
			@Override
			public void run() {
				
				if (downloadListener==null)
					downloadListener = new S3CollectionsDownloadListener();
								
				String localFile = StoragePaths.getAppDir() + File.separator +
						"sling_collection" + File.separator + destName + ".zip";
				
				S3FileTransferHelper s3Helper = S3FileTransferHelper.getInstance();
				int observerId = s3Helper.downloadFile(
						s3Helper.getTutorCollectionsFolder() 
						+ destName + ".zip", localFile, downloadListener);
				if (observerId != -1){
					s3Helper.getTransferObservers().put(observerId, new MediaDownloadInfo(mediaType, localFile));
				}
			}
		});
    }
	
	/**
	 * Acts only when the collection is not ready and sling_collection exists. For each type whose
	 * done flag is set and whose zip is still present, it retries the extraction. Success finishes
	 * it and sends the same notification as the listener; failure deletes the zip and downloads it
	 * again. Types whose flag is false are not handled here.
	 */
	public void resumePendingDownloads(){
		boolean isCollectionReady = isCollectionReady();
		if(isCollectionReady){
			return;
		}
			
		File collectionsDir = new File(StoragePaths.getAppDir() + File.separator +
				"sling_collection");
		if (!collectionsDir.exists()){
			return;
		}
		else {
			boolean imagesDone = SettingsManager.getInstance().getBoolean(
					"IS_COLLECTION_IMAGES_DOWNLOADED", false);
			boolean audiosDone = SettingsManager.getInstance().getBoolean(
					"IS_COLLECTION_AUDIOS_DOWNLOADED", false);
			boolean docsDone = SettingsManager.getInstance().getBoolean(
					"IS_COLLECTION_DOCS_DOWNLOADED", false);
			
			// Extract zips that were downloaded but not yet extracted
			if (imagesDone){
				if(hasZip(1)){
					boolean isUnzipped = StoragePaths.unzipToCollection(zipPath(1));
					if(isUnzipped){
						finishExtraction(1);
						ServiceInvoker.invokeService(8, 104, 1);
					}else{
						FileUtils.deleteFile(zipPath(1));
						//Download again
						downloadCollectionZip(1, "images");
					}
				}
			}
			if (audiosDone){
				if(hasZip(3)){
					boolean isUnzipped = StoragePaths.unzipToCollection(zipPath(3));
					if(isUnzipped){
						finishExtraction(3);
						ServiceInvoker.invokeService(8, 104, 3);
					}else{
						FileUtils.deleteFile(zipPath(3));
						//Download again
						downloadCollectionZip(3, "audio");
					}
				}
			}
			
			if (docsDone){
				if(hasZip(2)){
					boolean isUnzipped = StoragePaths.unzipToCollection(zipPath(2));
					if(isUnzipped){
						finishExtraction(2);
						ServiceInvoker.invokeService(8, 104, 2);
					}else{
						FileUtils.deleteFile(zipPath(2));
						//Download again
						downloadCollectionZip(2, "doc");
					}
				}
			}
		}
	}
	
	public void initialize(){
	}
	
	/**
	 * Clears the type's done flag so the retry runnable's check lets it run. Any pending copy of
	 * that runnable is removed before it is posted again after 60000 ms (one minute), so repeated
	 * failures leave one pending retry per type. The handler is created on first use and reused
	 * after that.
	 */
	private void scheduleRetry(int mediaType){
		if (handler==null)
			handler = new BackgroundHandler();
		
		switch(mediaType){
    	case 1:

			SettingsManager.getInstance().putBoolean(
					"IS_COLLECTION_IMAGES_DOWNLOADED", false);

            handler.removeCallbacks(retryImagesRunnable);
	        handler.postDelayed(retryImagesRunnable, 60000L);
    		break;
    	case 2:

			SettingsManager.getInstance().putBoolean(
					"IS_COLLECTION_DOCS_DOWNLOADED", false);
			
            handler.removeCallbacks(retryDocsRunnable);
	        handler.postDelayed(retryDocsRunnable, 60000L);
    		break;
    	case 3:

			SettingsManager.getInstance().putBoolean(
					"IS_COLLECTION_AUDIOS_DOWNLOADED", false);
					
            handler.removeCallbacks(retryAudiosRunnable);
	        handler.postDelayed(retryAudiosRunnable, 60000L);
    		break;
    	default:
    		break;
		}
	}
}
