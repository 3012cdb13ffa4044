package ch.norvavik.codeonline.activities.elements;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.util.Pair;

import ch.norvavik.codeonline.R;
import ch.norvavik.codeonline.utils.Utils;

/**
 * DialogFragment containing a {@link ResolveAsyncTask} that resolves the url from the server
 */
public class ProgressFragment extends DialogFragment implements DialogInterface.OnCancelListener, OnResolverListener {
	/**
	 * The hosting activity, set in onAttach. It is null between onDetach and the next attach, and
	 * results arriving then are dropped.
	 */
	private OnResolverListener mResolveListener;

	private ResolveAsyncTask mResolveTask;

	private static final String ARG_CODE = "code";
	private static final String ARG_TYPE = "type";
	private static final String ARG_INPUT = "input";
	/**
	 * Only the four-argument newInstance sets this key.
	 */
	private static final String ARG_ID = "uri";

	/**
	 * Static instance creator to pass the required arguments to the fragment
	 *
	 * @param code Code to pass to the resolver
	 * @param codeType Type of the code
	 * @param input Type of the input
	 * @return an instance of ProgressFragment containing the ResolveAsyncTask
	 */
	public static ProgressFragment newInstance(String code, int codeType, Utils.InputType input) {

		ProgressFragment frag = new ProgressFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CODE, code);
		args.putInt(ARG_TYPE, codeType);
		args.putSerializable(ARG_INPUT, input);

		frag.setArguments(args);
		// A retained fragment gets onCreate only once across configuration changes, so the request
		// below is sent once per fragment.
		frag.setRetainInstance(true);

		return frag;
	}

	/**
	 * Static instance creator to pass the required arguments to the fragment
	 *
	 * @param code Code to pass to the resolver
	 * @param codeType Type of the code
	 * @param input Type of the input
	 * @param id id of the code item in the database
	 * @return an instance of ProgressFragment containing the ResolveAsyncTask
	 */
	public static ProgressFragment newInstance(String code, int codeType, Utils.InputType input, long id) {

		ProgressFragment frag = new ProgressFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CODE, code);
		args.putInt(ARG_TYPE, codeType);
		args.putSerializable(ARG_INPUT, input);
		args.putLong(ARG_ID, id);

		frag.setArguments(args);
		frag.setRetainInstance(true);

		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The hosting activity must implement OnResolverListener, or attaching fails with a
			// ClassCastException.
			mResolveListener = (OnResolverListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnResolveListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment itself is the task's listener and forwards results to whichever activity is
		// attached when they arrive.
		mResolveTask = new ResolveAsyncTask(getActivity(), this);
		// When no id was passed, getLong returns 0, so the listener receives id 0.
		mResolveTask.setId(getArguments().getLong(ARG_ID));
		mResolveTask.execute(new ResolveAsyncTask.Code(getArguments().getString(ARG_CODE), getArguments().getInt(ARG_TYPE), (Utils.InputType) getArguments().getSerializable(ARG_INPUT)));

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.progress_msg));
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onDetach() {
		// Cleared so the retained fragment holds no reference to a destroyed activity.
		mResolveListener = null;
		super.onDetach();
	}

	@Override
	public void onDestroyView() {

		// keeps the retained dialog from being dismissed when the view is destroyed

		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The user cancelled the dialog: the resolve stops and the activity is told.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mResolveTask.cancel(true);
		onResolveCanceled();
	}

	/* interface OnResolverListener implementation */

	@Override
	public void onResolveCanceled() {
		// Callbacks can arrive while no activity is attached.
		if (mResolveListener != null) {
			mResolveListener.onResolveCanceled();
		}
	}

	@Override
	public void onResolveSuccess(Pair<String, Exception> data, long id) {
		if (mResolveListener != null) {
			mResolveListener.onResolveSuccess(data, id);
		}
	}

}
