package com.norlano.khotab.jomo3a;

import android.os.AsyncTask;

/* Placeholder of the foundation, replaced by its issue. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamStats> {
}
