package com.zalretra.lightracer3dbasic.leaderboard;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class communicates with the online leaderboard server.
 */
public class OnlineGateway {

	public static final String TAG = "OnlineGateway";

	// Result values
	public static final String RESULT_SOLO_SCORE = "SoloScore";
	public static final String RESULT_SPEED_TRIAL_SCORE = "SpeedTrialScore";
	public static final String RESULT_SOLO_SCORES = "SoloScores";
	public static final String RESULT_SPEED_TRIAL_SCORES = "SpeedTrialScores";
	public static final String EXCEPTION = "Exception";

	/**
	 * Date ranges passed to the leaderboard fetches. Any other value leaves the request path
	 * empty, so the request goes to the base URL alone.
	 */
	public static final int DATE_TYPE_THIS_WEEK = 0;
	public static final int DATE_TYPE_THIS_MONTH = 1;
	public static final int DATE_TYPE_ALL_TIME = 2;

	private Context context;
	/**
	 * Cleared by release(). Worker threads check it before posting, so a handler is never sent a
	 * result after release.
	 */
	private volatile boolean alive;

	public OnlineGateway(Context context) {
		this.context = context;
		this.alive = true;
	}

	private static final int READ_BUF_SIZE = 8192;
	private static final String USER_AGENT = "AndroidLightRacer3DClient/1";

	/**
	 * System property that points the gateway at another leaderboard server (a test or a local
	 * run sets it to a server on this machine).
	 */
	public static final String BASE_URI_PROPERTY = "lightracer3d.leaderboard.url";

	/**
	 * Returns the base url of the leaderboard server: the BASE_URI_PROPERTY system property when
	 * set, else LightRacerConstants.LEADERBOARD_SERVER_URL.
	 * 
	 * @return The leaderboard server base url.
	 */
	public String getBaseUri() {
		return System.getProperty(BASE_URI_PROPERTY, LightRacerConstants.LEADERBOARD_SERVER_URL);
	}

	/**
	 * Fetches the solo leaderboard for the given date range on a background
	 * thread. The result is routed to the handler in a message: the list of
	 * scores under RESULT_SOLO_SCORES, or the failure under EXCEPTION.
	 * 
	 * @param dateType
	 *            One of the DATE_TYPE constants.
	 * @param handler
	 *            The handler to route the result to.
	 */
	public void getSoloLeaderBoard(final int dateType, final Handler handler) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				ArrayList<SoloGameScore> stats = null;
				GatewayException ex = null;
				try {
					// Stays empty for an unknown dateType. The GET then hits the base URL, and the
					// reply most likely fails checkForErrors or JSON parsing.
					String uri = "";
					if (dateType == DATE_TYPE_ALL_TIME)
						uri = "/solo_scores/all_time.json";
					else if (dateType == DATE_TYPE_THIS_MONTH)
						uri = "/solo_scores/this_month.json";
					else if (dateType == DATE_TYPE_THIS_WEEK)
						uri = "/solo_scores/this_week.json";

					String content = get(uri);
					// Must run before parsing so that a server error object turns into a typed
					// GatewayException rather than a JSONException from the array constructor.
					checkForErrors(content);

					try {
						JSONArray jsonContainer = new JSONArray(content);
						// Each array element wraps its fields in a "lightracer3d_solo_score"
						// object. A missing wrapper or field fails the whole list, not just that
						// entry.
						stats = new ArrayList<SoloGameScore>(
								jsonContainer.length());
						for (int i = 0; i < jsonContainer.length(); i++) {
							JSONObject jsonStats = jsonContainer
									.getJSONObject(i);
							JSONObject statAttributes = jsonStats
									.getJSONObject("lightracer3d_solo_score");
							SoloGameScore stat = parseSoloGameScore(statAttributes);
							stats.add(stat);
						}
					} catch (JSONException e) {
						throw new GatewayException(e.getMessage(), e);
					}
				} catch (GatewayException e) {
					Log.e(TAG, e.getMessage(), e);
					ex = e;
				} finally {
					// The message is built in finally, so exactly one message reaches the handler
					// on success or GatewayException. An unchecked exception still posts, with a
					// null list.
					if (alive) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						if (ex != null) {
							bundle.putSerializable(EXCEPTION, ex);
						} else {
							// On success the list is never null, though it can be empty.
							bundle.putSerializable(RESULT_SOLO_SCORES, stats);
						}
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Fetches the speed trial leaderboard for the given date range on a
	 * background thread. The result is routed to the handler in a message: the
	 * list of scores under RESULT_SPEED_TRIAL_SCORES, or the failure under
	 * EXCEPTION.
	 * 
	 * @param dateType
	 *            One of the DATE_TYPE constants.
	 * @param handler
	 *            The handler to route the result to.
	 */
	public void getSpeedTrialLeaderBoard(final int dateType, final Handler handler) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				ArrayList<SpeedTrialGameScore> stats = null;
				GatewayException ex = null;
				try {
					// Same fallback as the solo fetch: an unknown dateType requests the base URL.
					String uri = "";
					if (dateType == DATE_TYPE_ALL_TIME)
						uri = "/speed_trial_scores/all_time.json";
					else if (dateType == DATE_TYPE_THIS_MONTH)
						uri = "/speed_trial_scores/this_month.json";
					else if (dateType == DATE_TYPE_THIS_WEEK)
						uri = "/speed_trial_scores/this_week.json";

					String content = get(uri);
					checkForErrors(content);

					try {
						JSONArray jsonContainer = new JSONArray(content);
						stats = new ArrayList<SpeedTrialGameScore>(
								jsonContainer.length());
						for (int i = 0; i < jsonContainer.length(); i++) {
							JSONObject jsonStats = jsonContainer
									.getJSONObject(i);
							JSONObject statAttributes = jsonStats
									.getJSONObject("lightracer3d_speed_trial_score");
							SpeedTrialGameScore stat = parseSpeedTrialGameScore(statAttributes);
							stats.add(stat);
						}
					} catch (JSONException e) {
						throw new GatewayException(e.getMessage(), e);
					}
				} catch (GatewayException e) {
					Log.e(TAG, e.getMessage(), e);
					ex = e;
				} finally {
					if (alive) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						if (ex != null) {
							bundle.putSerializable(EXCEPTION, ex);
						} else {
							bundle.putSerializable(RESULT_SPEED_TRIAL_SCORES, stats);
						}
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Submits a solo score on a background thread. The result is routed to
	 * the handler in a message: the score returned by the server under
	 * RESULT_SOLO_SCORE, or the failure under EXCEPTION.
	 * 
	 * @param handler
	 *            The handler to route the result to.
	 */
	public void submitSoloScore(final String name, final int difficulty, final int livesRemaining,
			final int score, final Handler handler) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				SoloGameScore stats = null;
				GatewayException ex = null;
				try {
					try {

						JSONObject jsonContainer = new JSONObject();
						JSONObject jsonStats = new JSONObject();

						jsonStats.put("name", name);
						jsonStats.put("difficulty", difficulty);
						jsonStats.put("lives_remaining", livesRemaining);
						jsonStats.put("score", score);

						jsonContainer.put("lightracer3d_solo_score",
								jsonStats);

						// The body is {"lightracer3d_solo_score": {name, difficulty,
						// lives_remaining, score}}, and the reply is expected to echo the same
						// wrapper.
						String contents = post("/solo_scores/submit.json",
								jsonContainer.toString());

						checkForErrors(contents);

						JSONObject returnedJsonContainer = new JSONObject(
								contents);

						JSONObject statAttributes = returnedJsonContainer
								.getJSONObject("lightracer3d_solo_score");

						stats = parseSoloGameScore(statAttributes);
					} catch (JSONException e) {
						throw new GatewayException(e.getMessage(), e);
					}

				} catch (GatewayException e) {
					Log.e(TAG, e.getMessage(), e);
					ex = e;
				} finally {
					if (alive) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						if (ex != null)
							bundle.putSerializable(EXCEPTION, ex);
						else
							bundle.putParcelable(RESULT_SOLO_SCORE, stats);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
		});
		t.start();
	}
	
	/**
	 * Submits a speed trial score on a background thread. The result is
	 * routed to the handler in a message: the score returned by the server
	 * under RESULT_SPEED_TRIAL_SCORE, or the failure under EXCEPTION.
	 * 
	 * @param handler
	 *            The handler to route the result to.
	 */
	public void submitSpeedTrialScore(final String name, final int speed,
			final int score, final Handler handler) {

		Thread t = new Thread(new Runnable() {
			public void run() {
				SpeedTrialGameScore stats = null;
				GatewayException ex = null;
				try {
					try {

						JSONObject jsonContainer = new JSONObject();
						JSONObject jsonStats = new JSONObject();

						jsonStats.put("name", name);
						jsonStats.put("speed", speed);
						jsonStats.put("score", score);

						jsonContainer.put("lightracer3d_speed_trial_score",
								jsonStats);

						String contents = post("/speed_trial_scores/submit.json",
								jsonContainer.toString());

						checkForErrors(contents);

						JSONObject returnedJsonContainer = new JSONObject(
								contents);

						JSONObject statAttributes = returnedJsonContainer
								.getJSONObject("lightracer3d_speed_trial_score");

						stats = parseSpeedTrialGameScore(statAttributes);
					} catch (JSONException e) {
						throw new GatewayException(e.getMessage(), e);
					}

				} catch (GatewayException e) {
					Log.e(TAG, e.getMessage(), e);
					ex = e;
				} finally {
					if (alive) {
						Message msg = new Message();
						Bundle bundle = new Bundle();
						if (ex != null)
							bundle.putSerializable(EXCEPTION, ex);
						else
							bundle.putParcelable(RESULT_SPEED_TRIAL_SCORE, stats);
						msg.setData(bundle);
						handler.sendMessage(msg);
					}
				}
			}
		});
		t.start();
	}

	private SoloGameScore parseSoloGameScore(JSONObject statAttributes)
			throws JSONException {
		String name = statAttributes.getString("name");
		int difficulty = statAttributes.getInt("difficulty");
		int livesRemaining = statAttributes.getInt("lives_remaining");
		int score = statAttributes.getInt("score");
		return new SoloGameScore(name, difficulty, livesRemaining, score);
	}

	private SpeedTrialGameScore parseSpeedTrialGameScore(JSONObject statAttributes)
			throws JSONException {
		String name = statAttributes.getString("name");
		int speed = statAttributes.getInt("speed");
		int score = statAttributes.getInt("score");
		return new SpeedTrialGameScore(name, speed, score);
	}

	// ----------------------------------------------------------------------------------
	// Begin HTTP methods
	//

	private String getFullUrl(String uri) {
		return getBaseUri() + uri;
	}

	private HttpClient getHttpClient() {
		// A new client for every request, so no connection or cookie state is kept between calls.
		return new DefaultHttpClient();
	}

	/**
	 * Does an HTTP GET request at the specified URI.
	 */
	private String get(String uri) throws GatewayException {
		HttpUriRequest request = new HttpGet(getFullUrl(uri));
		return doHttp(request);
	}

	/**
	 * Does an HTTP POST request at the specified URI. The content (body) of the
	 * post is given by content. This method will send JSON data.
	 */
	private String post(String uri, String content) throws GatewayException {
		HttpPost post = new HttpPost(getFullUrl(uri));
		post.setHeader("content-type", "application/json");
		try {
			// The body is sent in UTF-8, JSON's encoding, so a name in any script arrives as typed.
			post.setEntity(new StringEntity(content, "UTF-8"));
		} catch (UnsupportedCharsetException e) {
			throw new GatewayException(e.getMessage(), e);
		}
		return doHttp(post);
	}

	/**
	 * Does an HTTP PUT request at the specified URI. The content (body) of the
	 * request is given by content. This method will send JSON data.
	 */
	private String put(String uri, String content) throws GatewayException {
		HttpPut put = new HttpPut(getFullUrl(uri));
		put.setHeader("content-type", "application/json");
		try {
			put.setEntity(new StringEntity(content, "UTF-8"));
		} catch (UnsupportedCharsetException e) {
			throw new GatewayException(e.getMessage(), e);
		}
		return doHttp(put);
	}

	/**
	 * Does an HTTP DELETE request at the specified URI.
	 */
	private String delete(String uri) throws GatewayException {
		HttpDelete delete = new HttpDelete(getFullUrl(uri));
		delete.setHeader("content-type", "application/json");
		return doHttp(delete);
	}

	/**
	 * Performs an HTTP request. The body of the response is always read in
	 * full. This method is synchronized, so only one request can be performed
	 * at a time.
	 */
	private synchronized String doHttp(HttpUriRequest req)
			throws GatewayException {
		HttpResponse resp;
		req.setHeader("User-Agent", USER_AGENT);
		StringBuffer buf = new StringBuffer();
		try {
			HttpClient httpClient = getHttpClient();
			resp = httpClient.execute(req);
			 resp.getHeaders("Set-Cookie");
		
			HttpEntity respEntity = resp.getEntity();
			InputStream in = respEntity.getContent();
			InputStreamReader reader = new InputStreamReader(in);
			BufferedReader bufReader = new BufferedReader(reader,
					READ_BUF_SIZE);
			// Lines are joined with no separator, so the newlines in the response are dropped.
			// JSON parses the same either way.
			String line = bufReader.readLine();
			while (line != null) {
				buf.append(line);
				line = bufReader.readLine();
			}
			bufReader.close();
			reader.close();
			in.close();
			respEntity.consumeContent();
		} catch (IOException e) {
			throw new GatewayException(e.getMessage(), e);
		} catch (Exception e) {
			throw new GatewayException(e.getMessage(), e);
		}
		return buf.toString();
	}

	/**
	 * Formats the set of supplied key-value pairs as a GET style parameter list
	 * 
	 * @param keyValuePairs
	 *            an even number of string parameters in the following format:
	 *            key1 value1 key2 value2 ...
	 */
	private static String encodeParams(String... keyValuePairs)
			throws GatewayException {
		StringBuffer buf = new StringBuffer();
		if (keyValuePairs.length % 2 != 0) {
			throw new IllegalArgumentException(
					"keyValuePairs length must be an even number");
		}
		for (int i = 0; i < keyValuePairs.length; i++) {
			if (i > 0) {
				buf.append("&");
			}
			buf.append(keyValuePairs[i]);
			// Advances to the value of the pair. Together with the loop's own increment, each pass
			// consumes one key and one value.
			i++;
			buf.append("=");
			try {
				buf.append(URLEncoder.encode(keyValuePairs[i], "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new GatewayException(e.getMessage(), e);
			}
		}
		return buf.toString();
	}

	/**
	 * Throws a typed exception when the body is not JSON or is an object carrying a known
	 * error_code. A JSON array, or an object without error_code or with an unknown code, passes.
	 */
	private void checkForErrors(String content) throws GatewayException {
		Log.d(TAG, "content="+content);
		JSONObject jsonContainer;
		try {
			jsonContainer = new JSONObject(content);
		} catch (JSONException e) {
			try {
				new JSONArray(content);
			} catch (JSONException e1) {
				// A body that is neither an object nor an array, including an empty reply, is
				// reported as a generic server error.
				throw new ServerErrorException(context.getString(R.string.server_error));
			}
			// A valid array is a normal list reply and has no error field to inspect.
			return;
		}
		try {
			int errorCode = jsonContainer.getInt("error_code");
			if (errorCode == 1) {
				throw new OperationNotAllowedException(context.getString(R.string.operation_not_allowed));
			} else if (errorCode == 2) {
				throw new ClientUpgradeRequiredException(context.getString(R.string.upgrade_required));
			} else if (errorCode == 3) {
				throw new ServiceUnavailableException(context.getString(R.string.service_unavailable));
			} else if (errorCode == 4) {
				// Only code 4 carries server-supplied text. If error_text is missing, the
				// JSONException is swallowed below and no error is raised.
				String errorMsg = jsonContainer.getString("error_text");
				throw new ServerValidationException(errorMsg);
			}
		} catch (JSONException e) {
			// No error
		}
	}

	//
	// End HTTP methods
	// -----------------------------------------------------------------------------

	public void release() {
		alive = false;
		// The context is kept: a request still in flight reads its error messages from it.
	}
}
