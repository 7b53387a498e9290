/*
 * Downloads each user's profile image into a local cache directory and tells a listener, on the UI
 * thread, which user's image is ready. The constructor builds and starts a background task that
 * walks a copy of the user list and names each cached file by the MD5 of the image URL. Users
 * whose file already exists are reported without a download. getProfilePath uses the same naming
 * to find a cached file. stop() cancels the task and clears the listener so no further callbacks
 * reach it.
 */
package com.tc.yuanshi.record;

import android.os.AsyncTask;

import com.tc.TCUtil;
import com.tc.net.NetUtil;
import com.tc.weibo.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ProfileImageGetter
{
	// fields
	private static final String PROFILE_IMAGE_DIR = TCUtil.getTCPath() + "YS/profile_images/";
	private ArrayList<User> mUsers;
	private OnProfileImageDoneListner mOnProfileImageDoneListner;
	
	/**
	 * Built and started in the constructor; stop() cancels it and sets this to null.
	 */
	private AsyncTask<Void, String, Void> mProfileAsyncTask;

	// constructor
	public ProfileImageGetter(ArrayList<User> users, OnProfileImageDoneListner onProfileImageDoneListner)
	{
		mUsers = users;
		// The task walks its own copy, so neither stop() nor a change to the caller's list reaches
		// the loop while it runs.
		final ArrayList<User> taskUsers = new ArrayList<User>(users);

		mProfileAsyncTask = new AsyncTask<Void, String, Void>()
		{
			@Override
			protected void onPreExecute()
			{
				// Runs on the UI thread before doInBackground, so the directory exists before the
				// first download writes into it.
				File file = new File(PROFILE_IMAGE_DIR);
				if (!file.exists())
				{
					file.mkdirs();
				}
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				String uid = null;
				String type = null;
				
				// Cancellation is checked once per user, so a cancel takes effect before the next
				// user, not partway through a download.
				for (int i = 0; !isCancelled() && i < taskUsers.size(); i++)
				{
					uid = taskUsers.get(i).uid;
					type = taskUsers.get(i).type;
					
					// Users sharing one URL share one cache file, and getProfilePath must build
					// the name the same way to find it.
					String path = PROFILE_IMAGE_DIR + NetUtil.toMd5(taskUsers.get(i).profile_image_url);
					if (new File(path).exists())
					{
						// uid and type arrive in onProgressUpdate as values[0] and values[1].
						publishProgress(uid, type);
						continue;
					}
					try
					{
						InputStream inputStream = new URL(taskUsers.get(i).profile_image_url).openStream();
						TCUtil.inputStream2File(inputStream, path);
						publishProgress(uid, type);
					}
					catch (FileNotFoundException e)
					{
						// A failed download sends no callback for that user, and the loop goes on
						// to the next one.
						e.printStackTrace();
					}
					catch (MalformedURLException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				return null;
			}

			protected void onProgressUpdate(String... values)
			{
				// The field is read when each update is delivered, so after stop() sets it to
				// null, queued updates are dropped.
				if (mOnProfileImageDoneListner != null)
				{
					mOnProfileImageDoneListner.OnProfileImageDone(values[0], values[1]);
				}
			};
		};
		// This is assigned before execute(), so the listener is set before any progress update can
		// be delivered.
		mOnProfileImageDoneListner = onProfileImageDoneListner;
		mProfileAsyncTask.execute();
	}

	// tool methods
	public String getProfilePath(User user)
	{
		// Returns null until the background task has saved the file.
		String path = PROFILE_IMAGE_DIR + NetUtil.toMd5(user.profile_image_url);
		if (!new File(path).exists())
		{
			path = null;
		}
		return path;
	}
	
	// call back
	public interface OnProfileImageDoneListner
	{
		public void OnProfileImageDone(String uid,String type);
	}

	// data control
	public void stop()
	{
		// After a first call the task field is null, so calling stop() again does nothing more
		// than clear the fields.
		if (mProfileAsyncTask != null && !mProfileAsyncTask.isCancelled())
		{
			mProfileAsyncTask.cancel(true);
		}
		mProfileAsyncTask = null;
		mUsers=null;
		mOnProfileImageDoneListner=null;
	}

}
