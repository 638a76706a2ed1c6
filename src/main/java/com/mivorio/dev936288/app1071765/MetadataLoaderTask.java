package com.mivorio.dev936288.app1071765;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups (MetadataFetchTask, AssetMetadataTask,
 * RemoteMetadataTask): a screen keeps whichever one runs in a field of this type, so that
 * cancelling the progress dialog can cancel it.
 */
public abstract class MetadataLoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
