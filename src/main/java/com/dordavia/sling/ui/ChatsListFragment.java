/*
 * Lists the current user's chat sessions, newest first, and opens a conversation screen when a row
 * is tapped. Sessions come from ChatConversationManager and are reloaded on resume, on visibility
 * changes and on session-ended events from EventManager. Profile pictures load off the UI thread
 * through ImageLoadTask and are kept in an LruCache keyed by user id. Each ImageView holds an
 * AsyncDrawable that points back to its current task, so a recycled row only ever shows the
 * picture it last asked for. Rows of active sessions may offer an end-session popup, which leads
 * to a confirmation dialog and then to ChatController.closeSession.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.framework.core.events.EventListener;
import com.framework.core.events.EventManager;
import com.framework.core.logging.AppLogger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.UserSession;
import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.BitmapUtils;
import com.dordavia.sling.util.TimeFormatter;
import com.dordavia.sling.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatsListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, EventListener {

	/**
	 * Built once for each inflated row and stored in its tag, so that getView skips the
	 * findViewById lookups when a row is reused.
	 */
	public static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView trendName;
		TextView dateTime;
		ImageView endSessionButton;
	}

	/**
	 * position stays -1 until the background step records the row position passed to execute;
	 * shouldLoadImage reads it to spot a duplicate request.
	 */
	class ImageLoadTask extends AsyncTask {
		String cacheKey;
		int position = -1;
		String photoPath;

		public ImageLoadTask(String cacheKey, String photoPath, ImageView imageView) {
			imageViewRef = new WeakReference<>(imageView);
			this.cacheKey = cacheKey;
			this.photoPath = photoPath;
		}

		@Override
		protected Object doInBackground(Object aobj[]) {
			return loadBitmap((Integer[]) aobj);
		}

		/**
		 * The cache is checked first, and only on a miss is the file decoded at a square size
		 * taken from the list-item width dimension; a failed decode returns null and is not
		 * cached.
		 */
		protected Bitmap loadBitmap(Integer aint[]) {
			Bitmap bitmap = getCachedBitmap(cacheKey);
			position = aint[0];
			if (bitmap == null) {
				int i = (int) UtterApp.appContext.getResources()
						.getDimension(R.dimen.profile_image_chat_list_item_width);
				bitmap = BitmapUtils.decodeScaledBitmap(photoPath, i, i);
				if (bitmap != null)
					cacheBitmap(cacheKey, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Object obj) {
			setBitmap((Bitmap) obj);
		}

		/**
		 * The bitmap is applied only if the view still exists and its drawable still points to
		 * this task; a cancelled task or a failed decode shows the default chats_profile picture
		 * instead.
		 */
		protected void setBitmap(Bitmap bitmap) {
			if (isCancelled())
				bitmap = null;
			if (imageViewRef != null) {
				ImageView imageview = (ImageView) imageViewRef.get();
				ImageLoadTask imageloadtask = getLoaderTask(imageview);
				if (this == imageloadtask && imageview != null) {
					if (bitmap == null)
						bitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.chats_profile);
					imageview.setImageBitmap(bitmap);
				}
			}
		}

		/**
		 * A weak reference, so a pending load does not keep a scrolled-away row's view alive.
		 */
		private final WeakReference<ImageView> imageViewRef;
	}

	private class SessionsAdapter extends BaseAdapter {

		private void bindStartTime(TextView textView, Session session) {
			textView.setText(TimeFormatter.formatTimestamp(session.getSessionStartTime()));
		}

		@Override
		public int getCount() {
			if (sessions != null)
				return sessions.size();
			else
				return 0;
		}

		/**
		 * getItem and getItemId carry no data; onItemClick and getView index the sessions list
		 * directly by position.
		 */
		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			// A row is inflated and its holder built only when no recycled view is passed in.
			if (convertView == null) {
				LayoutInflater layoutinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutinflater.inflate(R.layout.chats_list_item, viewGroup, false);
				ViewHolder viewholder = new ViewHolder();
				viewholder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
				viewholder.name = (TextView) convertView.findViewById(R.id.tvName);
				viewholder.trendName = (TextView) convertView.findViewById(R.id.tvTrendingTopic);
				viewholder.dateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
				viewholder.endSessionButton = (ImageView) convertView.findViewById(R.id.ivEndSession);
				convertView.setTag(viewholder);
			}
			ViewHolder holder;
			Session session;
			UtterUser user;
			holder = (ViewHolder) convertView.getTag();
			session = (Session) sessions.get(position);
			// The other party of the session is shown: the tutor for the default user type, the
			// student otherwise.
			if (UtterApp.isDefaultUserType)
				user = UserSession.getInstance().getUser(session.getTutorId());
			else
				user = UserSession.getInstance().getUser(session.getStudentId());
			// If no user is found, the row shows the default chats profile picture.
			if (user != null)
				loadProfileImage(position, user.getId(), user.getProfilePhotoPath(),
						holder.icon);
			else {
				// A recycled view may still have a load running for its earlier row, so that load
				// is cancelled before the default picture is set.
				ImageLoadTask pendingTask = getLoaderTask(holder.icon);
				if (pendingTask != null)
					pendingTask.cancel(true);
				holder.icon.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.chats_profile));
			}
			holder.name.setText(UserSession.getInstance().getDisplayName(UtterApp.isDefaultUserType ? session.getTutorName()
					: session.getStudentName()));
			holder.trendName.setText(session.getTrendName());
			// An active session shows the in-progress label in the primary colour and hides the
			// start time.
			if (session.isActive()) {
				holder.trendName.setText(R.string.lbl_session_in_progress);
				holder.trendName.setTextColor(getResources().getColor(R.color.primary));
				holder.dateTime.setVisibility(View.GONE);
				if (!UtterApp.isDefaultUserType) {
					holder.endSessionButton.setVisibility(View.VISIBLE);
					// The session id stored in the button's tag is what onClick reads to know
					// which session to end.
					holder.endSessionButton.setTag(Long.valueOf(session.getSessionId()));
					holder.endSessionButton.setOnClickListener(ChatsListFragment.this);
				}
			} else {
				holder.trendName.setText(session.getTrendName());
				holder.trendName.setTextColor(getResources().getColor(R.color.grey_4));
				holder.dateTime.setVisibility(View.VISIBLE);
				bindStartTime(holder.dateTime, session);
				// For a finished session the button is hidden and its listener removed, so a
				// recycled row cannot offer to end an old session.
				if (!UtterApp.isDefaultUserType) {
					holder.endSessionButton.setVisibility(View.GONE);
					holder.endSessionButton.setOnClickListener(null);
				}
			}
			return convertView;
		}
	}

	/**
	 * A placeholder drawable that ties an ImageView to the task loading its picture; the weak
	 * reference lets a finished task be collected.
	 */
	static class AsyncDrawable extends BitmapDrawable {

		public ImageLoadTask getLoaderTask() {
			return (ImageLoadTask) loaderTaskRef.get();
		}

		private final WeakReference<ImageLoadTask> loaderTaskRef;

		public AsyncDrawable(Resources resources, Bitmap bitmap, ImageLoadTask imageloadtask) {
			super(resources, bitmap);
			loaderTaskRef = new WeakReference<>(imageloadtask);
		}
	}

	/**
	 * With no current user the earlier sessions list is kept, and a null list leaves the adapter
	 * reporting zero rows.
	 */
	private void loadSessions() {
		if (UserSession.getInstance().getCurrentUser() != null)
			sessions = ChatConversationManager.getInstance().getSessions(ChatController.getInstance().getCurrentUserId());
		if (sessions != null)
			sortSessions(sessions);
	}

	private void registerEvents() {
		// Registered in onCreate and removed in onDestroy, so events reach this fragment while it
		// exists, even when its view is not showing.
		EventManager.getInstance().getChannel(6).register(this, 1000);
		EventManager.getInstance().getChannel(8).register(this, 1000);
	}

	private void unregisterEvents() {
		EventManager.getInstance().getChannel(6).unregister(this);
		EventManager.getInstance().getChannel(8).unregister(this);
	}

	/**
	 * Descending by start time, newest first: start times 100, 300 and 200 are ordered 300, 200,
	 * 100.
	 */
	private void sortSessions(List<Session> list) {
		Collections.sort(list, new Comparator() {

			@Override
			public int compare(Object obj, Object obj1) {
				return compareSessions((Session) obj, (Session) obj1);
			}

			private int compareSessions(Session session, Session session1) {
				return Long.valueOf(session1.getSessionStartTime()).compareTo(
						Long.valueOf(session.getSessionStartTime()));
			}
		});
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		registerEvents();
	}

	@Override
	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
		View view = layoutinflater.inflate(R.layout.frg_chats, viewgroup, false);
		rootView = view;
		initViews();
		return view;
	}

	/**
	 * This is used at the first to load and populate the view.
	 */
	void initViews() {
		View view = rootView;
		ListView listView = (ListView) view.findViewById(R.id.lvMyChats);
		loadSessions();
		adapter = new SessionsAdapter();
		// The cache must exist before the list first asks for rows, since ImageLoadTask reads and
		// writes it.
		imageCache = UiUtils.createBitmapCache();
		listView.setAdapter(adapter);
		TextView textView = (TextView) rootView.findViewById(R.id.tvEmptyListTitle);
		textView.setText(getString(R.string.msg_no_chats_text));
		View view1 = rootView.findViewById(R.id.llEmptyChatsList);
		// The list shows llEmptyChatsList whenever getCount is zero.
		listView.setEmptyView(view1);
		TextView textView1 = (TextView) view1.findViewById(R.id.tvEmptyListTitle);
		TextView textView2 = (TextView) view1.findViewById(R.id.tvEmptyListSubTitle);
		if (UtterApp.isDefaultUserType) {
			textView1.setVisibility(View.GONE);
			textView2.setText(R.string.msg_empty_chats_list);
		} else {
			textView1.setVisibility(View.GONE);
			textView2.setText(R.string.msg_empty_chats_list_tutor);
		}
		listView.setOnItemClickListener(this);
	}

	@Override
	public void setUserVisibleHint(boolean hidden) {
		super.setUserVisibleHint(hidden);
		// adapter is still null before onCreateView has run, and then there is nothing to refresh.
		if (hidden && adapter != null) {
			loadSessions();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsEvent.AnalyticsEventBuilder analyticseventbuilder = new AnalyticsEvent.AnalyticsEventBuilder();
		AnalyticsEvent analyticsevent = analyticseventbuilder.setScreenName(
				getString(R.string.anl_scr_live_sessions)).build();
		AnalyticsHelper.getInstance().trackScreen(getActivity(),
				"FrgChats", analyticsevent);
		loadSessions();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position, long l) {
		Intent intent = new Intent(getActivity(), ScrChatConversation.class);
		intent.setData(Uri.parse("LAUNCHED_FROM_MY_CHATS"));
		// The tapped position indexes sessions in the same sorted order the adapter shows.
		Session session = (Session) sessions.get(position);
		Bundle bundle = new Bundle();
		bundle.putLong("session_id", session.getSessionId());
		bundle.putBoolean("isActive", session.isActive());
		String profilePicPath = null;
		if (UtterApp.isDefaultUserType) {
			UtterUser user = UserSession.getInstance().getUser(session.getTutorId());
			if (user != null) {
				profilePicPath = user.getProfilePhotoPath();
			}
		} else {
			UtterUser user = UserSession.getInstance().getUser(session.getStudentId());
			if (user != null) {
				profilePicPath = user.getProfilePhotoPath();
			}
		}
		// profilePicPath is null when the other party's user record is not found.
		bundle.putString("profilePicPath", profilePicPath);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		int i = view.getId();
		// Any click on btnPositive is taken as confirming the end of endingSessionId; ivEndSession
		// opens the end-chat popup.
		if (i != R.id.btnPositive) {
			if (i == R.id.ivEndSession) {
				PopupMenu popupMenu = new PopupMenu(getContext(), view);
				popupMenu.getMenu().add(0, R.id.chats_list_screen_end_session, 0, R.string.str_end_chat);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuitem) {
						confirmDialog = new ConfirmationDialog(getActivity(), 0x65,
								getContext().getString(R.string.dlg_msg_end_chat_manually_cnf), getString(R.string.yes_cap), getString(R.string.no_cap),
								true, ChatsListFragment.this);
						confirmDialog.show();
						return true;
					}
				});
				popupMenu.show();
				// The popup's show call returns at once, so the session id is already stored when
				// the menu item and then the dialog are chosen.
				endingSessionId = ((Long) view.getTag());
			}
		} else {
			confirmDialog.dismiss();
			// -1 means no session is waiting to be ended.
			if (endingSessionId != -1L) {
				Session session = ChatConversationManager.getInstance().getSession(endingSessionId);
				ChatController.getInstance().closeSession(session, true, false);
			} else {
				AppLogger.log(Log.ERROR, "FrgChats", "invalid endingSessionEnd");
			}
			// Reset after every confirmation, so a later confirmation cannot reuse this id.
			endingSessionId = -1L;
		}
	}

	@Override
	public int eventNotify(int i, Object obj) {
		// Only codes 72 and 103 are handled, returning 2; any other code returns 3.
		switch (i) {
		case 72: // 'H'
			AppLogger.log(Log.DEBUG, "FrgChats",
					"eventNotify(): CHAT_SESSION_ENDED_SUCCESS_LOCALLY");
			// Adapter changes must run on the UI thread, so the reload is posted there.
			getActivity().runOnUiThread(new Runnable() {

				public void run() {
					loadSessions();
					adapter.notifyDataSetChanged();
				}
			});
			return 2;
		case 103: // 'g'
			AppLogger.log(Log.DEBUG, "FrgChats",
					"eventNotify(): REFRESH_USER_PROFILE_PIC");
			// obj is a cache key; once it is removed, the next getView misses the cache and
			// decodes the picture again.
			final String profilePicCacheKey = (String) obj;
			getActivity().runOnUiThread(new Runnable() {

				public void run() {
					if (imageCache != null)
						imageCache.remove(profilePicCacheKey);
					adapter.notifyDataSetChanged();
				}
			});
			return 2;
		}
		return 3;
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().endScreen(getActivity(), "FrgChats");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterEvents();
	}

	/**
	 * The first bitmap stored under a key is kept until it is removed; a later put for the same
	 * key is skipped.
	 */
	public void cacheBitmap(String s, Bitmap bitmap) {
		if (getCachedBitmap(s) == null)
			imageCache.put(s, bitmap);
	}

	public Bitmap getCachedBitmap(String s) {
		return (Bitmap) imageCache.get(s);
	}

	/**
	 * The view's current drawable must be a BitmapDrawable, since its bitmap is reused as the
	 * placeholder while the new task runs.
	 */
	public void loadProfileImage(int position, String cacheKey, String photoPath, ImageView imageView) {
		if (shouldLoadImage(position, imageView)) {
			ImageLoadTask imageloadtask = new ImageLoadTask(cacheKey, photoPath, imageView);
			AsyncDrawable asyncdrawable = new AsyncDrawable(getResources(),
					((BitmapDrawable) imageView.getDrawable()).getBitmap(), imageloadtask);
			imageView.setImageDrawable(asyncdrawable);
			imageloadtask.execute(new Integer[] { Integer.valueOf(position) });
		}
	}

	/**
	 * If the view already has a task for the same position, no new load starts; a task for another
	 * position, or one not yet started (position -1), is cancelled. Example: a task at position 4
	 * and a request for 4 gives false, while a request for 7 cancels it and gives true.
	 */
	public static boolean shouldLoadImage(int i, ImageView imageView) {
		ImageLoadTask imageloadtask = getLoaderTask(imageView);
		if (imageloadtask != null) {
			int j = imageloadtask.position;
			if (j != -1) {
				if (j == i)
					return false;
				else
					imageloadtask.cancel(true);
			} else {
				imageloadtask.cancel(true);
			}
		}
		return true;
	}

	/**
	 * Returns null when the view is null or its drawable was not set by loadProfileImage.
	 */
	private static ImageLoadTask getLoaderTask(ImageView imageview) {
		if (imageview != null) {
			Drawable drawable = imageview.getDrawable();
			if (drawable instanceof AsyncDrawable)
				return ((AsyncDrawable) drawable).getLoaderTask();
		}
		return null;
	}

	private ArrayList<Session> sessions;
	private SessionsAdapter adapter;
	private View rootView;
	private ConfirmationDialog confirmDialog;
	private LruCache<String, Bitmap> imageCache;
	/**
	 * -1 until an end-session button is tapped.
	 */
	private long endingSessionId = -1L;
}
