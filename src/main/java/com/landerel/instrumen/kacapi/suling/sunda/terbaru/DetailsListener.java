package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Receives the result of a MetadataTask: onError optionally, then onTrackInfo exactly once
 * (TrackInfo.empty() on failure, never null). A cancelled task calls neither.
 */
public interface DetailsListener {
    void onTrackInfo(TrackInfo info);

    /**
     * Called before onTrackInfo when the task failed. For MetadataTask.ERROR_CONNECTION and
     * ERROR_PARSE the message is the stream URI whose status page failed.
     */
    default void onError(String message, int code) {
    }
}
