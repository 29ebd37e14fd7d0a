/*
 * Lists the request kinds passed to MeaUpdateManager.checkUpdate; Main uses getOfflineData,
 * getConfiguration and getMembers for its periodic checks.
 */
package net.caldetra.mea.constants;

/**
 * Event types handled by the update manager.
 */
public enum EEventType {
    getOfflineDataVersion, getConfigVersion,
    getMemberVersion,
    downloadSingleImage,
    downloadSingleDocument, downloadConfigurationPictures,
    getOfflineData,
    getConfiguration,
    getEventSurvey,
    getMembers,
    getWeather,
    postQuestion,
    postRating;
}
