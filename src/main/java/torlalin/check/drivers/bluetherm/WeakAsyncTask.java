/*
 * Wraps AsyncTask so the task holds its target only through a WeakReference, and each stage looks
 * the target up again before calling the subclass hook that takes it.
 */
package torlalin.check.drivers.bluetherm;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget>
        extends AsyncTask<Params, Progress, Result> {
    protected WeakReference<WeakTarget> mTarget;

    public WeakAsyncTask(WeakTarget target) {
        mTarget = new WeakReference<WeakTarget>(target);
    }

    /**
     * Replaces the target; stages that start after this call use the new one.
     */
    public void UpdateTarget(WeakTarget target){
        mTarget = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final void onPreExecute() {
        WeakTarget target = mTarget.get();
        if (target != null) {
            this.onPreExecute(target);
        }
    };

    protected final Result doInBackground(Params... params) {
        WeakTarget target = mTarget.get();
        // If the target has been collected, the background work is skipped and null becomes the
        // result, and onPostExecute skips its hook too, because a cleared reference stays cleared.
        return (target != null) ? doInBackground(target, params) : null;
    }

    @SuppressWarnings("unused")
    @Override
    protected final void onPostExecute(Result result) {
        WeakTarget target = mTarget.get();
        if (target != null) {
            this.onPostExecute(target, result);
        }
    }

    protected abstract Result doInBackground(WeakTarget target, Params... params);
    protected void onPreExecute(WeakTarget target) {};
    protected void onPostExecute(WeakTarget target, Result result) {};
}
