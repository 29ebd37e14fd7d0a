/*
 * Sends HTTP GET and POST requests, appends each response body to a caller-supplied StringBuilder
 * and returns the HTTP status code, or -1 when no code could be read. The public helpers pass
 * isRetryRequest=false into private workers that open the connection, write any body, read the
 * status and copy the body. A 401 on a first attempt hands over to sessionRecovery, which logs in
 * again with the stored email and password and then calls the same worker once more with
 * isRetryRequest=true and the new session id. The login and recovery state is shared through the
 * Session and MeaUserManager singletons.
 */
package net.caldetra.mea.network;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.caldetra.mea.constants.Const;
import net.caldetra.mea.controll.Session;
import net.caldetra.mea.entity.json.login.ProfileResponse;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaUserManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestHelper {
	private final static String TAG = "RequestHelper";
	/**
	 * Shared Session singleton used by recovery to log in again or to mark the session as lost.
	 */
	private static Session mLoginSession = Session.getInstance();
	/**
	 * One Jackson mapper, reused for every login response parse in profileRequest.
	 */
	private static ObjectMapper mMapper = new ObjectMapper();

	/**
	 * Prefixes the endpoint with pageURL and baseURL and sends a GET; the varargs params are not
	 * read here.
	 */
	public static int sendRequest(String endpoint, StringBuilder response, String sessionID, String... params) {

		endpoint = RequestDefinitions.pageURL + RequestDefinitions.baseURL + endpoint;

		return makeGetRequest(endpoint, response,sessionID);
	}

	/**
	 * Same URL building as sendRequest, but posts postContent as a JSON body.
	 */
	public static int sendPostRequest(String endpoint, StringBuilder response, String postContent, String sessionID, String... params) {

		endpoint = RequestDefinitions.pageURL + RequestDefinitions.baseURL + endpoint;

		return makePostRequest(endpoint, response, postContent, sessionID);
	}

	/**
	 * Public entry point; passing false lets a 401 trigger one session recovery.
	 */
	public static int makeGetRequest(String request, StringBuilder response, String sessionID) {
		return makeGetRequest(request, response, sessionID, false);
	}

	public static int makePostRequest(String request, StringBuilder response, String content, String sessionID) {
		return makePostRequest(request, response, content, sessionID, false);

	}

	public static int makePostRequestWithParams(String request, StringBuilder response, ArrayList<NameValuePair> postParams, String sessionID) {
		return makePostRequestWithParams(request, response, postParams, sessionID, false);
	}

	/**
	 * Worker for GET; isRetryRequest is true only when sessionRecovery calls it, which stops a
	 * second 401 from starting recovery again.
	 */
	private static int makeGetRequest(String request, StringBuilder response, String sessionID, boolean isRetryRequest) {

		int statusCode = -1;
		int requestCode = Const.MAKE_GET_REQUEST;
		long start = System.currentTimeMillis();
		boolean sessionRecoveryDone = false;

		try {

			//Check if there is a session identifier to append
			request = appendSessionId(request, sessionID);

			// The session id is already part of the URL here, so the URL that gets logged is
			// masked with maskSessionId.
			URL url = new URL(request);

			HttpURLConnection conn;

			//SSL or not SSL
			if(url.getProtocol().contains("https")){
				// HttpsURLConnection extends HttpURLConnection, so both branches give the same
				// variable type.
				conn= (HttpsURLConnection) url.openConnection();
			} else {
				conn= (HttpURLConnection) url.openConnection();
			}

			conn.setRequestMethod("GET");

			conn.connect();

			// Yields -1 if the status still cannot be read after two tries, and -1 matches none of
			// the branches below.
			statusCode = getStatusCodeWithoutException(conn);

			if(statusCode == 200){

				InputStream inputStream = conn.getInputStream();
				try {
					Reader reader = new InputStreamReader(inputStream, "UTF-8");
					BufferedReader buffer = new BufferedReader(reader);
					String inputLine;
					// Lines are appended with no separator, so line breaks in the body are
					// dropped; the builder is appended to, never cleared.
					while ((inputLine = buffer.readLine()) != null) {
						response.append(inputLine);
					}
				} finally {
					inputStream.close();
				}

			} else {
				// On a 401 the body is not read, so the builder is still untouched when the retry
				// fills it.
				if (statusCode == 401 && !isRetryRequest) {
					//Try session recovery
					Log.d(TAG, "*** Session recovery | 401 detected | Invalid session id: \" + sessionID + \"***\"");
					// The retry's status code replaces the 401, so the caller sees the outcome of
					// the repeated request.
					statusCode = sessionRecovery(requestCode, request, response, sessionID);
					sessionRecoveryDone = true;
				}
				else if (statusCode == 401 && isRetryRequest) {
					Log.e(TAG, "*** Session recovery | 404 in repeated request ***");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// A failure after a 200, such as while reading the body, is reported as -1; other
			// codes such as 401 are kept. If sessionRecovery throws, statusCode stays 401.
			if (statusCode == 200) {
				statusCode = -1;
			}
		}

		// After recovery the retried call has already logged its own line, so this one is skipped
		// to avoid logging the request twice.
		if (!sessionRecoveryDone) {
			Log.d(TAG, "*** MakeGetRequest - Request: " + maskSessionId(request, sessionID) + " | Status Code: " + statusCode + " | ElapsedTime: " + (System.currentTimeMillis() - start));
		}

		return statusCode;
	}

	/**
	 * Worker for a POST with a raw body sent as application/json; the retry flag works as in the
	 * GET worker.
	 */
	private static int makePostRequest(String request, StringBuilder response, String content, String sessionID, boolean isRetryRequest) {

		int statusCode = -1;
		int requestCode = Const.MAKE_POST_REQUEST;
		long start = System.currentTimeMillis();
		boolean sessionRecoveryDone = false;

		try {

			//Check if there is a session identifier to append
			request = appendSessionId(request, sessionID);

			URL url = new URL(request);

			HttpURLConnection conn;

			if(url.getProtocol().contains("https")){
				conn= (HttpsURLConnection) url.openConnection();
			} else {
				conn= (HttpURLConnection) url.openConnection();
			}

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.addRequestProperty("Content-type", "application/json");

			// The body is written and the stream closed before the status is read.
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(content);
			writer.flush();
			writer.close();
			os.close();

			conn.connect();

			statusCode = getStatusCodeWithoutException(conn);

			// A 400 body is read from the error stream, so callers get the server's error text;
			// other non-200 codes leave the builder empty.
			if(statusCode == 200 || statusCode == 400){
				InputStream inputStream = statusCode == 200 ? conn.getInputStream() : conn.getErrorStream();
				try {
					Reader reader = new InputStreamReader(inputStream, "UTF-8");
					BufferedReader buffer = new BufferedReader(reader);
					String inputLine;
					while ((inputLine = buffer.readLine()) != null) {
						response.append(inputLine);
					}
				} finally {
					inputStream.close();
				}

			} else {
				if (statusCode == 401 && !isRetryRequest) {
					Log.d(TAG, "*** Session recovery | 401 detected | Invalid session id ***");
					statusCode = sessionRecovery(requestCode, request, response, content, sessionID);
					sessionRecoveryDone = true;
				}
				else if (statusCode == 401 && isRetryRequest) {
					Log.e(TAG, "*** Session recovery | 404 in repeated request ***");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (statusCode == 200) {
				statusCode = -1;
			}
		}

		if (!sessionRecoveryDone) {
			Log.d(TAG, "*** MakePostRequest - Request: " + maskSessionId(request, sessionID) + " | Status Code: " + statusCode + " | ElapsedTime: " + (System.currentTimeMillis() - start));
		}

		return statusCode;
	}

	/**
	 * Posts form-encoded parameters; it is public with the retry flag so profileRequest can call
	 * it with true.
	 */
	public static int makePostRequestWithParams(String request, StringBuilder response,
												ArrayList<NameValuePair> postParams, String sessionID, boolean isRetryRequest){

		int statusCode = -1;
		int requestCode = Const.MAKE_POST_REQUEST_WITH_PARAMS;
		long start = System.currentTimeMillis();
		boolean sessionRecoveryDone = false;

		try {

			//Check if there is a session identifier to append
			if (sessionID != null) {
				// A null sessionID is used by the login call, which must not append any id to the
				// URL.
				request = appendSessionId(request, sessionID);
			}

			URL url = new URL(request);

			HttpURLConnection conn;

			//SSL or not SSL
			if(url.getProtocol().contains("https")){
				conn= (HttpsURLConnection) url.openConnection();
			} else {
				conn= (HttpURLConnection) url.openConnection();
			}

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));

			// Turns the pairs into a form query string that becomes the request body.
			String finalParams = getQuery(postParams);

			writer.write(finalParams);
			writer.flush();
			writer.close();
			os.close();

			conn.connect();

			statusCode = getStatusCodeWithoutException(conn);

			if (statusCode == 200) {
				InputStream inputStream = conn.getInputStream();
				try {
					Reader reader = new InputStreamReader(inputStream, "UTF-8");
					BufferedReader buffer = new BufferedReader(reader);
					String inputLine;
					while ((inputLine = buffer.readLine()) != null) {
						response.append(inputLine);
					}
				} finally {
					inputStream.close();
				}

			} else {
				if (statusCode == 401 && !isRetryRequest) {
					Log.d(TAG, "*** Session recovery | 401 detected | Invalid session id ***");
					statusCode = sessionRecovery(requestCode, request, response, sessionID, postParams);
					sessionRecoveryDone = true;
				}
				else if (statusCode == 401 && isRetryRequest) {
					Log.e(TAG, "*** Session recovery | 404 in repeated request ***");
				} else{
					// Unlike makePostRequest, this method reads the error body for every status
					// other than 200 and 401.
					InputStream inputStream = conn.getErrorStream();
					try {
						Reader reader = new InputStreamReader(inputStream, "UTF-8");
						BufferedReader buffer = new BufferedReader(reader);
						String inputLine;
						while ((inputLine = buffer.readLine()) != null) {
							response.append(inputLine);
						}
					} finally {
						inputStream.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (statusCode == 200) {
				statusCode = -1;
			}
		}

		if (!sessionRecoveryDone) {
			Log.d(TAG, "*** MakePostRequestWithParams - Request: " + maskSessionId(request, sessionID) + " | Status Code: " + statusCode + " | ElapsedTime: " + (System.currentTimeMillis() - start));
		}

		return statusCode;
	}

	/**
	 * Calls getResponseCode a second time when the first call throws; if both fail it returns -1
	 * and does not throw.
	 */
	private static int getStatusCodeWithoutException(HttpURLConnection httpConnection) throws Exception{
		int statusCode = -1;

		//Might fail the first time
		try{
			statusCode = httpConnection.getResponseCode();
		} catch (Exception ex){
			try{
				statusCode = httpConnection.getResponseCode();
			} catch (Exception ex1){
				ex1.printStackTrace();
			}
		}

		return statusCode;
	}

	/**
	 * Joins pairs as URL-encoded name=value with '&'. For example ("a","1 2") and ("b", null) give
	 * "a=1+2&b=".
	 */
	private static String getQuery(ArrayList<NameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for(int i = 0; i < params.size(); i++) {
			//If both parameter name and value exist
			if (params.get(i).getName() != null && params.get(i).getValue() != null) {
				if (first){
					first = false;

					result.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
					result.append("=");
					result.append(URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
				}
				else {
					result.append("&");
					result.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
					result.append("=");
					result.append(URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
				}
			}
			//A missing value is sent empty
			else {
				// A pair with a null value is written as the name with an empty value; the first
				// flag decides whether a '&' goes before it.
				if (first){
					first = false;
					result.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
					result.append("=");
					result.append(URLEncoder.encode("", "UTF-8"));
				} else {
					result.append("&");
					result.append(URLEncoder.encode(params.get(i).getName(), "UTF-8"));
					result.append("=");
					result.append(URLEncoder.encode("", "UTF-8"));
				}
			}
		}

		return result.toString();
	}


	//Get request
	private static int sessionRecovery(int lastRequestCode, String request, StringBuilder response, String sessionID) throws Exception {
		// The three overloads fill the arguments their request type lacks with null, so the main
		// method can replay any of them.
		return sessionRecovery(lastRequestCode, request, response, null, sessionID, null);
	}

	//Post in Body request
	private static int sessionRecovery(int lastRequestCode, String request, StringBuilder response, String content, String sessionID) throws Exception {
		return sessionRecovery(lastRequestCode, request, response, content, sessionID, null);
	}

	//Post with params request
	private static int sessionRecovery(int lastRequestCode, String request, StringBuilder response, String sessionID,
									   ArrayList<NameValuePair> postParams) throws Exception {
		return sessionRecovery(lastRequestCode, request, response, null, sessionID, postParams);
	}

	//Main
	private static int sessionRecovery(int lastRequestCode, String request, StringBuilder response, String content,
									   String oldSessionID, ArrayList<NameValuePair> postParams) throws Exception {
		// The result starts as 401 and is only replaced by the retried request's code; any path
		// without a retry returns 401.
		Log.d(TAG, "*** Session recovery attempt ***");

		int statusCode = 401;
		boolean recoveryPossible = true;

		MeaUserManager.UserPreferences currentUserPreferences = MeaUserManager.getInstance().getCurrentUserPreferences();

		// Recovery needs both the stay-logged preference and an active login; otherwise the 401 is
		// returned as it is.
		if (!currentUserPreferences.getStayLogged() || !Session.getInstance().isLoggedIn()) {
			recoveryPossible = false;
		}

		if (recoveryPossible) {
			//Try to re-login
			ProfileResponse profileResponse = profileRequest();

			if (profileResponse != null) {
				// A failed login or a failed profile request both end in sessionLost.
				boolean loginSuccess = mLoginSession.login(profileResponse);

				if(!loginSuccess){
					Log.e(TAG, "*** Session recovery, re-login failed ***");
					mLoginSession.sessionLost();
				}
				else{
					// The new id is read from the current user preferences after the login has
					// finished.
					String newSessionId = currentUserPreferences.getSessionIdentifier();
					Log.d(TAG, "*** Session recovery | re-login success | New session id received ***");

					//Update identifiers
					String s = updateRequest(request, oldSessionID, newSessionId);
					// The URL has the old id swapped in updateRequest; a session_id post
					// parameter, if there is one, gets the new id here.
					ArrayList<NameValuePair> list = updatePostParams(postParams, newSessionId);

					//Re-make original request
					switch (lastRequestCode) {
						//GET
						case Const.MAKE_GET_REQUEST:
							// The swapped URL already contains the new id, so appendSessionId
							// leaves it as it is on the retry.
							statusCode = makeGetRequest(s, response, newSessionId, true);
							break;
						//POST BODY
						case Const.MAKE_POST_REQUEST:
							statusCode = makePostRequest(s, response, content, newSessionId, true);
							break;
						//POST PARAMS
						case Const.MAKE_POST_REQUEST_WITH_PARAMS:
							statusCode = makePostRequestWithParams(s, response, list, newSessionId, true);
							break;
						// An unknown request code skips the retry, and the method returns 401.
						default:
							break;
					}
				}
			}
			else {
				Log.e(TAG, "*** Session recovery, login request failed ***");
				mLoginSession.sessionLost();
			}
		}

		return statusCode;
	}

	/**
	 * Logs in with the stored credentials; it returns null when the status is not 200 or the body
	 * cannot be parsed as a ProfileResponse.
	 */
	private static ProfileResponse profileRequest() throws Exception{
		ProfileResponse profileResponse = null;
		boolean profileRequestSuccess;

		StringBuilder responseLogin = new StringBuilder();

		//Login preparations
		MeaUserManager.UserPreferences currentUserPreferences = MeaUserManager.getInstance().getCurrentUserPreferences();

		ArrayList<NameValuePair> postParameters;
		postParameters = new ArrayList<NameValuePair>();
		// The call below passes a null session id and isRetryRequest=true, so a 401 from the login
		// itself cannot start another recovery.
		postParameters.add(new BasicNameValuePair("username", currentUserPreferences.getUserEmail()));
		postParameters.add(new BasicNameValuePair("password", currentUserPreferences.getUserPassword()));

		//Success if status code is 200
		profileRequestSuccess = (makePostRequestWithParams(RequestDefinitions.pageURL + RequestDefinitions.baseURL + "/me/login", responseLogin, postParameters, null, true) == 200);

		//Attempt to parse response
		if (profileRequestSuccess) {
			// A parse failure is printed and leaves the result null, which sessionRecovery treats
			// as a failed login.
			try {
				profileResponse = mMapper.readValue(responseLogin.toString(), ProfileResponse.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return profileResponse;
	}

	/**
	 * Updates session identifier in params - only if session_id exists in parameters
	 */
	private static ArrayList<NameValuePair> updatePostParams(ArrayList<NameValuePair> postParams, String newSessionID) {

		// Iterate through params searching for session identifier
		if (postParams != null) {
			// Changes the given list in place and returns it; only the first pair named session_id
			// is replaced. Each element is cast to BasicNameValuePair.
			for(int IndexForParams = 0; IndexForParams < postParams.size(); IndexForParams++) {
				BasicNameValuePair currentPair = (BasicNameValuePair)postParams.get(IndexForParams);

				if (currentPair.getName().equals("session_id")) {
					Log.d(TAG, "*** Session ID in post parameters updated ***");
					postParams.set(IndexForParams, new BasicNameValuePair("session_id", newSessionID));
					break;
				}
			}
		}

		return postParams;
	}

	/**
	 * Replaces old session id in URL. Will not do anything if any of the values were null or empty
	 */
	private static String updateRequest(String request, String oldSessionId, String newSessionId) {
		boolean requestUpdateAllowed = (request != null && oldSessionId != null && !oldSessionId.equals("") && newSessionId != null && !newSessionId.equals(""));

		if(requestUpdateAllowed){
			return request.replace(oldSessionId, newSessionId);
		}

		return request;
	}

	/**
	 * Hides the session id in a request URL for log output
	 */
	private static String maskSessionId(String request, String sessionID) {
		// Every match of the id becomes "***", so logs do not show the session id.
		if (request == null || sessionID == null || sessionID.isEmpty()) {
			return request;
		}
		return request.replace(sessionID, "***");
	}

	/**
	 * Appends session id to request if it's not already present. Will not do anything if the sessionId was null
	 */
	private static String appendSessionId(String request, String sessionID){
		boolean requestAppendAllowed = (request != null && !request.isEmpty() && sessionID != null && !request.contains(sessionID) && !sessionID.isEmpty());

		if (requestAppendAllowed) {
			//Session ID - Append to url
			if(!request.endsWith("/")){
				request += "/";
			}
			request += sessionID;
		}

		return request;
	}
}
