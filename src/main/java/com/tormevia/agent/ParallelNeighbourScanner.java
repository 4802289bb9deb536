/*
 * Probes a set of addresses for reachable hosts by shuffling them, cutting them into near-equal
 * chunks and running each chunk in its own AsyncTask. Each task reports found neighbours and I/O
 * errors in batches through progress updates; on finishing it leaves tasks and subtracts its chunk
 * size from remaining, and the scan-complete callback fires once both reach zero without a cancel.
 * The neighbour and error callbacks are copied into each task when it is created, so they must be
 * set before executeScan.
 */
package com.tormevia.agent;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

public class ParallelNeighbourScanner {

    protected static interface OnPostExecuteCallback {
        public void onPostExecute(NeighbourScannerTask completedTask, Integer addressCount);
    }

    public static interface OnScanCompleteCallback {
        public void onScanComplete(ParallelNeighbourScanner scanner);
    }

    public static interface OnNeighbourFoundCallback {
        public void onNeighbourFound(Neighbour... devices);
    }

    public static interface OnIOExceptionCallback {
        public void onIOException(IOException... errors);
    }

    public static class ThreadOverloadException extends Exception {

        private static final long serialVersionUID = -5903838185444070493L;

        public final int threadsAttempted;

        public ThreadOverloadException(int threadsAttempted) {
            this.threadsAttempted = threadsAttempted;
        }

        public String getMessage() {
            return "Too many threads created (attempted to create ".concat(
                    Integer.toString(this.threadsAttempted)).concat(" threads)");
        }
    }

    private final NetworkInterface iface;
    private OnScanCompleteCallback onScanCompleteCallback;
    private OnNeighbourFoundCallback onNeighbourFoundCallback;
    private OnIOExceptionCallback onIOExceptionCallback;
    private final List<NeighbourScannerTask> tasks;
    /**
     * Addresses not yet accounted for: raised by the whole array in executeScan and lowered by
     * each task's chunk length when it finishes.
     */
    private Long remaining;
    private boolean cancelled;

    public ParallelNeighbourScanner(NetworkInterface iface) {
        this.iface = iface;
        this.onScanCompleteCallback = null;
        this.onNeighbourFoundCallback = null;
        this.onIOExceptionCallback = null;
        this.tasks = new LinkedList<NeighbourScannerTask>();
        this.remaining = 0L;
        this.cancelled = false;
    }

    public void setOnScanCompleteCallback(OnScanCompleteCallback function) {
        this.onScanCompleteCallback = function;
    }

    public void setOnNeighbourFoundCallback(OnNeighbourFoundCallback function) {
        this.onNeighbourFoundCallback = function;
    }

    public void setOnIOExceptionCallback(OnIOExceptionCallback function) {
        this.onIOExceptionCallback = function;
    }

    public void executeScan(SharedPreferences prefs, InetAddress... addresses)
            throws ThreadOverloadException {
        // Settings are stored as strings, so a non-numeric value makes parseInt throw
        // NumberFormatException before any task starts.
        int hops = Integer.parseInt(prefs.getString("hops", "4"));
        int timeout = Integer.parseInt(prefs.getString("timeout", "500"));
        boolean fallbackToPing = prefs.getBoolean("fallback_to_ping", false);

        int numberOfThreads;
        // All addresses are counted before any chunk is submitted, which keeps remaining above
        // zero until every chunk has reported back.
        this.remaining += addresses.length;

        numberOfThreads = getThreadCount(prefs, addresses.length);
        // The pool estimate is raised to at least 20, capped at 128, then limited to the address
        // count so no chunk is empty: 254 addresses give 20 chunks, 5 addresses give 5 chunks of
        // one, and an empty array gives no task and no completion call.
        if (numberOfThreads < 20) {
            numberOfThreads = 20;
        }
        if (numberOfThreads > 128) {
            numberOfThreads = 128;
        }
        if (numberOfThreads > addresses.length) {
            numberOfThreads = addresses.length;
        }

        Random rnd = new Random();
        // Fisher-Yates shuffle of the caller's own array, so each chunk gets a random mix of
        // addresses rather than a contiguous range.
        for (int i = addresses.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            InetAddress temp = addresses[index];
            addresses[index] = addresses[i];
            addresses[i] = temp;
        }
        int offset = 0;
        for (int i = 0; i < numberOfThreads; i++) {
            // Each chunk takes the addresses left divided by the chunks left, rounded up, so sizes
            // differ by at most one and cover every address: 254 over 20 gives 14 chunks of 13,
            // then 6 of 12.
            int threadSize = (addresses.length - offset) / (numberOfThreads - i);
            if (((addresses.length - offset) % (numberOfThreads - i)) != 0) {
                threadSize += 1;
            }
            InetAddress[] newAddrs = new InetAddress[threadSize];
            for (int j = 0; j < threadSize; j++) {
                newAddrs[j] = addresses[offset + j];
            }
            offset += threadSize;
            try {
                executeThread(hops, timeout, fallbackToPing, newAddrs);
            } catch (RejectedExecutionException e) {
                throw new ThreadOverloadException(numberOfThreads);
            }
        }
    }

    /**
     * Interrupts every running task and zeroes the bookkeeping. AsyncTask calls onCancelled
     * instead of onPostExecute for a cancelled task, and the cancelled flag is never cleared, so
     * this scanner reports no completion afterwards.
     */
    public void cancel() {
        this.cancelled = true;
        Iterator<NeighbourScannerTask> it = this.tasks.iterator();
        while (it.hasNext()) {
            NeighbourScannerTask nst = it.next();
            nst.cancel(true);
        }
        this.remaining = 0L;
        this.tasks.clear();
    }

    /**
     * From Honeycomb on, the estimate is half the free capacity of the shared AsyncTask pool,
     * counting threads not yet created plus free queue slots: a maximum of 9, 3 current threads
     * and 128 free slots give (9 - 3 + 128) * 0.5 = 67. Older releases read legacy_thread_count,
     * default 32. The result is capped at argCount and raised to at least 1.
     */
    @SuppressLint("NewApi")
    private int getThreadCount(SharedPreferences prefs, int argCount) {
        int result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            ThreadPoolExecutor tpe = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            result = (int) ((tpe.getMaximumPoolSize() - tpe.getPoolSize() + tpe.getQueue()
                    .remainingCapacity()) * .5f);
        } else {
            result = Integer.parseInt(prefs.getString("legacy_thread_count", "32"));
        }

        if (result > argCount) {
            result = argCount;
        }
        if (result <= 0) {
            result = 1;
        }
        return result;
    }

    @SuppressLint("NewApi")
    private void executeThread(int hops, int timeout, boolean allowFallback,
                               InetAddress... addresses) {

        final NeighbourScannerTask nst = new NeighbourScannerTask(this.iface, hops, timeout,
                allowFallback, this.onNeighbourFoundCallback, this.onIOExceptionCallback,
                new OnPostExecuteCallback() {

                    // Runs on the main thread with the finished task's chunk length; completion is
                    // reported only when this was the last task, nothing remains and the scan was
                    // not cancelled.
                    @Override
                    public void onPostExecute(NeighbourScannerTask completedTask, Integer addressCount) {
                        tasks.remove(completedTask);
                        remaining -= addressCount;

                        if (!cancelled && remaining <= 0 && tasks.isEmpty()
                                && onScanCompleteCallback != null) {
                            scanCompleteProxy();
                        }
                    }
                });
        this.tasks.add(nst);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // THREAD_POOL_EXECUTOR runs chunks in parallel, whereas plain execute on these
            // releases queues them on the serial executor.
            nst.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addresses);
        } else {
            nst.execute(addresses);
        }
    }

    protected void scanCompleteProxy() {
        this.onScanCompleteCallback.onScanComplete(this);
    }

    protected static class NeighbourScannerTask extends
            AsyncTask<InetAddress, NeighbourScannerTask.Progress, Integer> {

        public static class Progress {
            public final Neighbour neigh;
            public final IOException e;

            public Progress(Neighbour neigh, IOException e) {
                this.neigh = neigh;
                this.e = e;
            }
        }

        private final NetworkInterface iface;
        private final int hopLimit;
        private final int timeout;
        private final boolean fallbackToPing;
        private final OnNeighbourFoundCallback onNeighbourFoundCallback;
        private final OnIOExceptionCallback onIOExceptionCallback;
        private final OnPostExecuteCallback onPostExecuteCallback;

        public NeighbourScannerTask(NetworkInterface iface, int hopLimit, int timeout,
                                    boolean fallbackToPing, OnNeighbourFoundCallback onNeighbourFoundCallback,
                                    OnIOExceptionCallback onIOExceptionCallback,
                                    OnPostExecuteCallback onPostExecuteCallback) {
            this.iface = iface;
            this.hopLimit = hopLimit;
            this.timeout = timeout;
            this.fallbackToPing = fallbackToPing;
            this.onNeighbourFoundCallback = onNeighbourFoundCallback;
            this.onIOExceptionCallback = onIOExceptionCallback;
            this.onPostExecuteCallback = onPostExecuteCallback;
        }

        /**
         * Probes each address in turn until the chunk ends or the task is cancelled. From Ice
         * Cream Sandwich on, the probe goes through the given interface with hopLimit as its
         * time-to-live; earlier releases pass only the timeout in milliseconds. A reachable
         * address becomes a Neighbour whose hostname comes from a lookup that falls back to the IP
         * text.
         */
        @Override
        protected Integer doInBackground(InetAddress... params) {
            Neighbour temp_neigh;
            for (int i = 0; i < params.length && !this.isCancelled(); i++) {
                try {
                    if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            && params[i].isReachable(this.iface, this.hopLimit, this.timeout))
                            || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            && params[i].isReachable(this.timeout))) {
                        temp_neigh = new Neighbour(params[i]);
                        temp_neigh.setHostname(params[i].getHostName());//this may or may not block!?
                        this.publishProgress(new Progress(temp_neigh, null));
                    }
                } catch (IOException e) {
                    this.publishProgress(new Progress(null, e));
                }
            }
            // Always the full chunk length, even when cancellation ended the loop early, so
            // remaining drops by exactly what executeScan added for this chunk.
            return params.length;
        }

        /**
         * Progress values may arrive batched and are split into neighbours and errors. Both arrays
         * are sized to the whole batch, so callbacks can get trailing nulls: one error and two
         * neighbours yield [n1, n2, null] and [e, null, null]. Errors are still passed on after
         * cancellation; neighbours are not.
         */
        @Override
        protected void onProgressUpdate(Progress... values) {
            Neighbour[] hood = new Neighbour[values.length];
            int hoodCount = 0;
            IOException[] errors = null;
            int errorCount = 0;
            for (Progress value : values) {
                if (value.e != null) {
                    if (errors == null) {
                        errors = new IOException[values.length];
                    }
                    errors[errorCount] = value.e;
                    errorCount++;
                }
                if (value.neigh != null) {
                    hood[hoodCount] = value.neigh;
                    hoodCount++;
                }
            }
            if ((errorCount > 0) && (this.onIOExceptionCallback != null)) {
                this.onIOExceptionCallback.onIOException(errors);
            }
            if ((!this.isCancelled()) && (hoodCount > 0)
                    && (this.onNeighbourFoundCallback != null)) {
                this.onNeighbourFoundCallback.onNeighbourFound(hood);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Passes on the chunk length returned by doInBackground.
            if (this.onPostExecuteCallback != null) {
                this.onPostExecuteCallback.onPostExecute(this, result);
            }
        }
    }
}
