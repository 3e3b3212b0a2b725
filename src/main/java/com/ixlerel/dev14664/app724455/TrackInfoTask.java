package com.ixlerel.dev14664.app724455;

import android.os.AsyncTask;

/**
 * Common base of the track info loaders and the type of the screens' running-task field. The
 * load runs in the background and its result is handed on in onPostExecute: on the main thread,
 * and never once the task has been cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
