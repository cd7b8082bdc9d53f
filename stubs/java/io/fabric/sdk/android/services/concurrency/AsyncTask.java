// Stand-in for Fabric's AsyncTask (io.fabric.sdk.android.services.concurrency, served by no public
// registry): runs exactly like Android's AsyncTask.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
