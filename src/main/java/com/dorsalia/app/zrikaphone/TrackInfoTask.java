package com.dorsalia.app.zrikaphone;

import android.os.AsyncTask;

/**
 * A track info fetch the activity keeps as currentTask, so it can cancel it. A cancelled task
 * delivers no result.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
