/*
 * Performs each server call through RequestHelper, writes parsed responses into the local store
 * through the data helpers created in the constructor, and returns a string status for
 * NetworkController to pass on. "-1" marks failure, while success is reported as "0", a version
 * number, a failure count, the document URL or, for participants, the raw HTTP code. The methods
 * NetworkController reaches are called from DownloadTask.doInBackground, off the main thread.
 */
package net.caldetra.mea.controll;

import java.util.ArrayList;

import net.caldetra.mea.controll.database.ConfigurationData;
import net.caldetra.mea.controll.database.DocumentsData;
import net.caldetra.mea.controll.database.OfflineData;
import net.caldetra.mea.controll.database.ParticipantData;
import net.caldetra.mea.controll.database.QuizData;
import net.caldetra.mea.controll.database.WeatherData;
import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.network.RequestHelper;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.manager.MeaUserManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestSender {

	private static final String TAG = "RequestSender";

	private ConfigurationData mConfigurationData;
	private OfflineData mOfflineData;

	private QuizData mQuizData;
	private ParticipantData mParticipantData;
	private WeatherData mWeatherData;
	private DocumentsData mDocumentsData;
    private GlobalPreferences mGlobalPreferences;

	public RequestSender() {
        mGlobalPreferences = GlobalPreferences.getInstance();

		mConfigurationData = new ConfigurationData();
		mOfflineData = new OfflineData();

		mQuizData = new QuizData();
		mParticipantData = new ParticipantData();
		mWeatherData = new WeatherData();
		mDocumentsData = new DocumentsData();
	}

	/**
	 * Same request as getVersion, fixed to the "version_offline" field. For example, a body of
	 * {"version_offline":7} gives "7", and a non-200 reply, unparseable JSON or a missing field
	 * gives "-1".
	 */
	public String getDataVersion(){
		String taskStatus = "-1";
		StringBuilder stringbuilder = new StringBuilder();

		if(RequestHelper.sendRequest("/version", stringbuilder, null) == 200){

			try {
				JSONObject jsonObject = new JSONObject(stringbuilder.toString());
				taskStatus = Integer.toString(jsonObject.getInt("version_offline"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return taskStatus;
	}

	/**
	 * The caller names the integer field to read from the shared version response, for example
	 * "version_config" or "version_member".
	 */
	public String getVersion(String datarequestDefinition){
		String taskStatus = "-1";
		StringBuilder stringbuilder = new StringBuilder();

		if(RequestHelper.sendRequest("/version", stringbuilder, null) == 200){

			try {
				JSONObject jsonObject = new JSONObject(stringbuilder.toString());
				taskStatus = Integer.toString(jsonObject.getInt(datarequestDefinition));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return taskStatus;
	}

    /**
     * Collects the login logo and background URLs, skipping any stored as the literal text "null".
     * Each URL is paired with its String.hashCode as a decimal file name, so the same URL always
     * maps to the same file in GenericContent.
     */
    public String downloadConfigurationPictures(){
        Log.d(TAG, "Download Configuration Pictures");

        ArrayList<String> urlsToDownload = new ArrayList<>();
        ArrayList<String> fileNames = new ArrayList<>();

        if(!mGlobalPreferences.getLoginLogoUrl().equals("null")){
            urlsToDownload.add(mGlobalPreferences.getLoginLogoUrl());
            fileNames.add(mGlobalPreferences.getLoginLogoUrl().hashCode() + "");
        }

        if(!mGlobalPreferences.getLoginBackgroundImageUrl().equals("null")){
            urlsToDownload.add(mGlobalPreferences.getLoginBackgroundImageUrl());
            fileNames.add(mGlobalPreferences.getLoginBackgroundImageUrl().hashCode() + "");
        }

        String[] fileNameArray = fileNames.toArray(new String[fileNames.size()]);
        String[] urlArray = urlsToDownload.toArray(new String[urlsToDownload.size()]);
        // The two arrays are index-aligned, because each URL and its file name are added together.
        int failed = ImageLoader.downloadPictures(AppSettings.rootDir + "/GenericContent", urlArray, fileNameArray);
        int deleted = ImageLoader.deleteFiles(AppSettings.rootDir + "/GenericContent", fileNameArray);
        Log.d(TAG, "Configuration Pictures Failed: " + failed);
        Log.d(TAG, "Configuration Pictures Deleted: " + deleted);
        // Reports the failure count, not "-1"; for example, two URLs with one failed download
        // return "1", and "0" means everything was fetched.
        return Integer.toString(failed);
    }

	/**
	 * Saves to CachedDocuments as the URL's hashCode plus ".pdf" and returns the URL itself on
	 * success, so the caller can recompute the file path. Any exception leaves "-1".
	 */
	public String downloadSingleDocument(String documentUrl){
		String taskStatus = "-1";
		try {
			ImageLoader.downloadAndSaveFile(documentUrl, net.caldetra.mea.settings.AppSettings.externalRootDir + "/CachedDocuments/" + documentUrl.hashCode() + ".pdf");
			taskStatus = documentUrl; //everything is fine
		} catch (Exception e) {
			e.printStackTrace();
		}

		return taskStatus;
	}

	/**
	 * Status depends only on the HTTP code; exceptions thrown by insertOfflineData are not caught
	 * here.
	 */
	public String getOfflineData(){
		String taskStatus = "0";
		StringBuilder stringbuilder = new StringBuilder();

		if(RequestHelper.sendRequest("/offline/data", stringbuilder, null) == 200){
			mOfflineData.insertOfflineData(stringbuilder.toString());
		}else{
			taskStatus = "-1";
		}

		return taskStatus;
	}

	public String getConfiguration(){
		String taskStatus = "0";
		StringBuilder stringbuilder = new StringBuilder();

		if(RequestHelper.sendRequest("/configuration", stringbuilder, null) == 200){
			// The same response body is parsed twice, first for the configuration and then for the
			// day list.
			mConfigurationData.insertConfiguration(stringbuilder.toString());
			mConfigurationData.insertDaysFromConfiguration(stringbuilder.toString());
		}else{
			taskStatus = "-1";
		}

		return taskStatus;
	}

	/**
	 * Always returns the HTTP code from RequestHelper as text, for example "200" or "401", and
	 * stores data only on 200.
	 */
	public String getParticipants() {
		int sendRequestResponse = -1;
		StringBuilder stringbuilder = new StringBuilder();

		String sessionId = MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier();

		//if there is a sessionId: this is a request with user data
		if(!sessionId.equals("")){
			sendRequestResponse = RequestHelper.sendRequest("/members/", stringbuilder, sessionId);

			if(sendRequestResponse == 200){
				mParticipantData.insertParticipantsLoggedIn(stringbuilder.toString());
			}
		}else{
			sendRequestResponse = RequestHelper.sendRequest("/members/", stringbuilder, null);

			if(sendRequestResponse == 200){
				mParticipantData.insertParticipants(stringbuilder.toString());
			}
		}

		return Integer.toString(sendRequestResponse);
	}

	/**
	 * Returns "0" only if the reply is 200, parses as a JSON array and is inserted without
	 * throwing; otherwise it returns "-1".
	 */
	public String getQuiz() {
		String taskStatus = "-1";
		StringBuilder stringbuilder = new StringBuilder();

		if(RequestHelper.sendRequest("/quiz", stringbuilder, null) == 200){
			try {
				mQuizData.insertQuizData(new JSONArray(stringbuilder.toString()));
				taskStatus = "0";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return taskStatus;
	}

	public String getDocuments() {
		String taskStatus = "-1";
		StringBuilder stringbuilder = new StringBuilder();

		if(RequestHelper.sendRequest("/documents", stringbuilder, null) == 200){
			try {
				mDocumentsData.insertDocuments(new JSONArray(stringbuilder.toString()));
				taskStatus = "0";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return taskStatus;
	}

	/**
	 * Like getOfflineData, success means only an HTTP 200; the insert itself is not guarded.
	 */
	public String getWeather(){
		String taskStatus = "0";

		StringBuilder stringbuilder = new StringBuilder();

		if(RequestHelper.sendRequest("/weather", stringbuilder, null) == 200){
			mWeatherData.insertWeather(stringbuilder.toString());
		}else{
			taskStatus = "-1";
		}

		return taskStatus;
	}

	/**
	 * Sends {"id":idEvent,"questioner":user,"question":question}. A JSONException is only logged,
	 * and the request is still sent with whatever fields were already added.
	 */
	public String postQuestion(String user, String question, int idEvent) {
		String taskStatus = "0";
		StringBuilder stringbuilder = new StringBuilder();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", idEvent);
			jsonObject.put("questioner", user);
			jsonObject.put("question", question);
			// toString(1) pretty-prints with a one-space indent, for logging only.
			Log.d(TAG, jsonObject.toString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(RequestHelper.sendPostRequest("/eventquestion", stringbuilder, jsonObject.toString(), null) == 200){
			Log.d(TAG, stringbuilder.toString());
		}else{
			taskStatus = "-1";
		}

		return taskStatus;
	}

	/**
	 * Nests the score under the rating id used as a string key. For example, idRating 3, idEvent
	 * 12 and value 5 send {"id":12,"rating":{"3":5}}.
	 */
	public String postRating(int idRating, int idEvent, int value){
		String taskStatus = "0";
		StringBuilder stringbuilder = new StringBuilder();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", idEvent);
			JSONObject ratingObject = new JSONObject();
			ratingObject.put(idRating + "", value);
			jsonObject.put("rating", ratingObject);
			Log.d(TAG, jsonObject.toString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(RequestHelper.sendPostRequest("/eventrating", stringbuilder, jsonObject.toString(), null) == 200){
			Log.d(TAG, stringbuilder.toString());
		}else{
			taskStatus = "-1";
		}

		return taskStatus;
	}

}
