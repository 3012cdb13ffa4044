package ch.norvavik.codeonline.activities.elements;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.Pair;
import android.util.Base64;
import android.util.Log;

import ch.icare.icaredecoders.IcareDecoders;
import ch.norvavik.codeonline.utils.Utils;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Async task that call the url resolver for the {@link ProgressFragment}
 * Handle the creation of the rest client with the http parameters and the credentials
 */
public class ResolveAsyncTask extends AsyncTask<ResolveAsyncTask.Code, Integer, Pair<String, Exception>> {
	static final String HOST = "codes.example";
	static final String PROTOCOL = "https://";
	static final String LOGIN = "LOGIN_PLACEHOLDER";
	static final String PASSWORD = "PASSWORD_PLACEHOLDER";
	static final int TIMEOUT = 30000; // timeout in milliseconds

	final String mUuid; // uuid used in the url to resolve
	final OnResolverListener mResolverListener; // callback to notifiy a response to the calling activity
	/**
	 * Weak so the running task does not keep the activity alive. get() returns null once the
	 * context is collected.
	 */
	final WeakReference<Context> contextRef;

	Code mCode; // client code
	long mId;

	/**
	 * Create the {@link Code} from the string and the resolver listener that will receive the data
	 *
	 * @param context calling context
	 * @param resolverListener interface to the calling fragment
	 */
	public ResolveAsyncTask(Context context, OnResolverListener resolverListener) {
		// uuid sent in the url and the user agent
		mUuid = Utils.getUUID(context);

		mResolverListener = resolverListener;
		contextRef = new WeakReference<Context>(context);
	}

	public void setId(long id) {
		this.mId = id;
	}

	/**
	 * Try to resolve an url for the code passed in the parameters
	 *
	 * @param params expects an array of 1 {@link Code}, other parameters are ignored
	 */
	@Override
	protected Pair<String, Exception> doInBackground(Code... params) {
		// A null Code yields a null result, which onPostExecute passes on unchanged.
		if (params[0] == null) {
			return null;
		}

		// url queried for the code
		String url = null;

		// url response from the server (if any else exception)
		Pair<String, Exception> resp = null;

		// Registering schemes
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Http connection parameters
		HttpParams httpParameters = new BasicHttpParams();

		// 1 connection only, not more
		httpParameters.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, Integer.valueOf(1));
		httpParameters.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(1));

		// disable expect continue
		httpParameters.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		// timeout parameters for the connection and the socket
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		// Allows 10 s to connect and TIMEOUT (30 s) for each socket read.
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

		// redirections are not followed, the redirect location is the result
		httpParameters.setParameter(ClientPNames.HANDLE_REDIRECTS, false);

		// use HTTP 1/1
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParameters, "utf8");

		// credentials for the server
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// Port -1 matches any port on HOST. Other hosts get no credentials.
		credentialsProvider.setCredentials(new AuthScope(HOST, -1),
				new UsernamePasswordCredentials(LOGIN, PASSWORD));

		// prepare the connection parameters
		ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
		HttpContext localContext = new BasicHttpContext();
		// The credentials live in this context, not in the client, so execute must be given
		// localContext.
		localContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);

		DefaultHttpClient client = new DefaultHttpClient(cm, httpParameters);

		try {
			// The content is Base64-encoded without line breaks and then URL-encoded, because
			// Base64 may contain +, / and =. Example: "a?" gives "YT8=", which becomes "YT8%3D".
			mCode = params[0];

			// build the url for the code
			url = PROTOCOL + HOST + "/apps/" + mUuid + "/codes/"
					+ URLEncoder.encode(Base64.encodeToString(mCode.content.getBytes(), Base64.NO_WRAP), "UTF-8") + "?code_type="
					+ getCodeTypeString(mCode.type) + "&input=" + mCode.input.key;

			// Logs the full URL, including the uuid.
			Log.d("ResolveAsyncTask", url);

			// query the server for a code
			HttpGet method = new HttpGet(url);
			method.setHeader(HTTP.USER_AGENT, getUserAgent());
			method.setHeader("Accept-Language", getLocale());

			HttpResponse response = client.execute(method, localContext);

			int status = response.getStatusLine().getStatusCode();
			Log.d("ResolveAsyncTask", "Response status : " + status);

			// on success the server redirects (302) to the url to open
			if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
				// Only 302 counts as success. A 301 or any other redirect code goes to the failure
				// branch.
				resp = new Pair<String, Exception>(response.getFirstHeader("Location").getValue(), null);
			} else { // not success => exception
				// Any non-302 status yields a null url and an HttpResponseException carrying that
				// status.
				resp = new Pair<String, Exception>(null, new HttpResponseException(response.getStatusLine().getStatusCode(), "no service"));
			}

		} catch (Exception e) {

			// Any exception (connection, timeout, encoding) leaves resp null, so the listener
			// receives null rather than a Pair.
			e.printStackTrace();
		} finally {
			// closes the connection and releases the response
			cm.shutdown();
		}

		return resp;
	}

	/**
	 * Pass the results to the calling fragment through the callback, can be null if no response
	 *
	 * @param result URL OR HttpResponseException if the server did not redirect OR null if no response
	 */
	@Override
	protected void onPostExecute(Pair<String, Exception> result) {
		// Runs on the main thread. It is always called, even with a null result, and passes the id
		// from setId (0 if setId was never called).
		mResolverListener.onResolveSuccess(result, mId);
	}

	/**
	 * Get the locale in the requested format
	 *
	 * @return language locale in the format "fr-CH" (for example)
	 */
	private static String getLocale() {
		// Gives "fr-CH" for French in Switzerland. A locale with no country gives "fr-".
		Locale l = Locale.getDefault();
		StringBuilder b = new StringBuilder();
		b.append(l.getLanguage());
		b.append("-");
		b.append(l.getCountry());
		return b.toString();
	}

	/**
	 * Convert the int config value into the string for the type of the code
	 *
	 * @param type type of the code
	 * @return name of the code type sent to the server
	 */
	private static String getCodeTypeString(int type) {
		// Any type value not listed here is sent as "none".
		String s;
		switch (type) {
			case IcareDecoders.CODE_1D2D_DATA_MATRICES:
				s = "datamatrix";
				break;
			case IcareDecoders.CODE_QR_CODES:
				s = "qrcode";
				break;
			case IcareDecoders.CODE_1D2D_BARCODES_EAN_8:
				s = "ean8";
				break;
			case IcareDecoders.CODE_1D2D_BARCODES_EAN_13:
				s = "ean13";
				break;
			case IcareDecoders.CODE_1D2D_BARCODES_UPC_E:
				s = "upc";
				break;
			case IcareDecoders.CODE_1D2D_BARCODES_CODE_128:
				s = "ean128";
				break;
			case IcareDecoders.CODE_1D2D_BARCODES_CODE_39:
				s = "code39";
				break;
			default:
				s = "none";
				break;
		}

		return s;
	}

	/**
	 * Generate the user agent in the chosen format
	 *
	 * @return user agent for communication with the server
	 */
	private String getUserAgent() {
		// Format: "SmartScan/1.1 (Android/<sdk>) codeonline/<app version> (<uuid>)
		// <manufacturer>/<model>".
		StringBuilder b = new StringBuilder();
		b.append("SmartScan/1.1 (");
		b.append("Android/").append(Build.VERSION.SDK_INT).append(") ");
		b.append("codeonline/").append(Utils.getAppVersion(contextRef.get()));
		b.append(" (").append(mUuid).append(") ");
		b.append(Build.MANUFACTURER).append("/").append(Build.MODEL);
		return b.toString();
	}

	/**
	 * Object to hold the code information for a transfer to the server
	 */
	public static class Code {
		/**
		 * doInBackground reads these fields directly. content and input must be non-null when the
		 * URL is built.
		 */
		String content;
		int type;
		Utils.InputType input;

		public Code(String content, int type, Utils.InputType input) {
			this.content = content;
			this.type = type;
			this.input = input;
		}
	}

}
