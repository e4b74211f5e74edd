/*
 * Declares the hooks of a background task (preparation, background work, progress, completion and
 * cancellation), typed by its input, progress and result values.
 */
package com.jt18565.aAdv.async;

public abstract class AbstractAsyncTask<Params, Progress, Result> {

	protected abstract Result doInBackground(Params... params);

	protected abstract void onCancelled(Result result);

	protected abstract void onPostExecute(Result result);

	protected abstract void onPreExecute();

	protected final void publishProgress(Progress... values) {
	}

	protected abstract void onProgressUpdate(Progress... values);

}
