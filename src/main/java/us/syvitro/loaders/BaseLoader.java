/*
 * Keeps the last result in one field that three overrides share. deliverResult stores it, and
 * onStartLoading replays it and reloads only if it is missing or takeContentChanged reports a
 * change. onReset drops it.
 */
package us.syvitro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that loads in the background each time it is started or restarted, and keeps its
 * last result for a screen that comes back.
 */
public abstract class BaseLoader<T> extends AsyncTaskLoader<T> {

    private T result;

    protected BaseLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(T data) {
        result = data;
        // A result that arrives while the loader is stopped is kept but not passed on.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        result = null;
    }
}
