package ch.norvavik.codeonline.activities.elements;

import android.support.v4.util.Pair;

/**
 * Call back method for the ResolveAsyncTask, used by activities or fragments
 *
 *
 */
public interface OnResolverListener {

	/**
	 * Called when the processing of the code is completed and a response received from the server
	 *
	 * @param data Pair containing the url to redirect to and an exception (null if no error or the exception)
	 */
	public void onResolveSuccess(Pair<String, Exception> data, long id);

	/**
	 * Called when the resolve process has been cancelled (user cancelled the dialog)
	 */
	public void onResolveCanceled();

}
