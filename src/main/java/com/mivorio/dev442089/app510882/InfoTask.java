package com.mivorio.dev442089.app510882;

import android.os.AsyncTask;

/**
 * A background fetch of track info. Audio77324 holds the running one in infoTask and cancels it
 * when the progress dialog is cancelled or the screen goes away.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
