/*
 * AsyncTask base whose cancel() requests cancellation without interrupting a running task, and
 * only if not already cancelled.
 */
package com.tc.yuanshi;

import android.os.AsyncTask;

public abstract class YSTask extends AsyncTask<Object, String, Object> {

	public void cancel() {
		if (!isCancelled()) {
			this.cancel(false);
		}
	}

}
