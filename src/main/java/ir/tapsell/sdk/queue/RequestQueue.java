/*
 * Keeps outgoing requests in a list mirrored to an app-private file and sends them one at a time
 * from a background thread. enqueue appends and saves, then calls processQueue; the worker loop
 * takes the newest item, runs it through TapsellApi.execute, and either drops it or moves it to
 * the front of the list for a later try, saving after each change. The list and file are static
 * and shared by the single instance, and list edits are made under queueLock.
 */
package ir.tapsell.sdk.queue;

import android.content.Context;

import ir.tapsell.sdk.api.ApiClient;
import ir.tapsell.sdk.api.Response;
import ir.tapsell.sdk.api.TapsellApi;
import ir.tapsell.sdk.log.ErrorReporter;
import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.util.FileUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class RequestQueue {

    /**
     * The semaphore guards singleton creation only; queueLock separately guards reads and edits of
     * the list.
     */
    private static final Semaphore lock = new Semaphore(1);
    private static final Object queueLock = new Object();
    private static RequestQueue instance = null;

    private static List<RequestData> queue;
    private boolean running = false;
    private ExecutorService executor;
    private static File file = null;

    /**
     * Loading and then processing at construction resumes any requests saved in an earlier run.
     */
    private RequestQueue(Context context) {
        executor = Executors.newSingleThreadExecutor();
        loadQueue(context);
        processQueue(context);
    }

    /**
     * The worker started at construction keeps the first caller's Context for its whole life.
     */
    public static RequestQueue getInstance(Context context) {

        if (instance == null) {
            try {
                lock.acquire();
            } catch (InterruptedException e) {
                ErrorReporter.report(e);
            }
            if (instance == null)
                instance = new RequestQueue(context);

            lock.release();
        }
        return instance;
    }

    private static File getQueueFile(Context context) {
        // getDir creates the app-private directory if needed; the queue is one file inside it.
        File f = context.getDir("Requests", Context.MODE_PRIVATE);

        if (!f.exists())
            f.mkdirs();

        return new File(f, "QueuedRequests.sr");
    }

    /**
     * Writes the whole list each time and deletes the file when the list is empty, so an empty
     * queue leaves nothing on disk.
     */
    private synchronized void saveQueue(Context context) throws Throwable {

        if (file == null)
            file = getQueueFile(context);

        synchronized (queueLock) {
            if (queue == null) {
                queue = Collections.synchronizedList(new ArrayList<RequestData>());
            }
            if (queue.size() == 0) {
                file.delete();
            } else {
                FileUtils.writeObject(context, file, queue);
            }
        }
    }

    /**
     * The running flag allows only one worker; a call while one runs returns at once and leaves
     * the new item to that worker's loop.
     */
    private void processQueue(final Context context) {

        if (queue == null) {
            loadQueue(context);
        }

        if (!running) {
            running = true;

            new Thread(new Runnable() {

                @Override
                public void run() {

                    while (queue.size() > 0) {

                        try {
                            // Each step runs on the single-thread executor while this thread
                            // blocks on get, so requests go out strictly one after another; true
                            // moves straight to the next item and false waits a minute first.
                            boolean finished = executor.submit(new Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    try {

                                        if (queue == null || queue.size() <= 0) {
                                            return true;
                                        }

                                        RequestData request = null;
                                        synchronized (queueLock) {
                                            if (queue != null && queue.size() > 0) {
                                                // Takes the last item, the one added most recently,
                                                // since enqueue appends and failed items move to
                                                // index 0; new requests are therefore sent before
                                                // older retries.
                                                request = queue.get(queue.size() - 1);
                                            }
                                        }

                                        if (request != null) {

                                            Response response = TapsellApi.execute(context, request);

                                            // A 401 gets one token fetch and one repeat before the
                                            // outcome is judged.
                                            if (response != null && response.getStatusCode() != null && response.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                                // fetch token again and retry
                                                ApiClient.getInstance().fetchToken(context);
                                                response = TapsellApi.execute(context, request);
                                            }

                                            // Success (any status below 400, including -1) or a
                                            // 500 ends the item: it is removed, the file is saved
                                            // and the loop moves on without waiting.
                                            if (response != null && (response.isSuccess()
                                                    || (response.getStatusCode() != null && response.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR)
                                                    || (response.getStatusCode() != null && response.getStatusCode() == -1)
                                            )) {

                                                synchronized (queueLock) {
                                                    queue.remove(request);
                                                }

                                                try {
                                                    saveQueue(context);
                                                } catch (Throwable e) {
                                                    ErrorReporter.report(e);
                                                }
                                                return true;
                                            } else if (response != null && response.getError() != null && (response.getError() instanceof MalformedURLException
                                                    || response.getError().getCause() instanceof MalformedURLException)) {
                                                synchronized (queueLock) { // URL is wrong, no hope for this item
                                                    queue.remove(request);
                                                }
                                            } else {
                                                // Any other outcome, including a null response,
                                                // moves the item to index 0, so every other queued
                                                // item is tried before it comes up again.
                                                synchronized (queueLock) {
                                                    queue.remove(request);
                                                    queue.add(0, request);
                                                }
                                            }

                                            // Both the drop and the requeue paths save here and
                                            // return false, so a dropped malformed-URL item is
                                            // also followed by a one-minute pause.
                                            try {
                                                saveQueue(context);
                                            } catch (Throwable e) {
                                                ErrorReporter.report(e);
                                            }
                                        }
                                    } catch (Throwable e) {
                                        ErrorReporter.report(e);
                                    }

                                    return false;
                                }
                            }).get();

                            // A false result, from a kept item, a dropped malformed URL or a
                            // caught error, pauses the loop for a minute before the next try.
                            if (!finished) {
                                try {
                                    Thread.sleep(1000 * 60); // 1 minute
                                } catch (Throwable e) {
                                    ErrorReporter.report(e);
                                }
                            }

                        } catch (Throwable t) {
                            ErrorReporter.report(t);
                        }
                    }

                    // Cleared only once the queue is empty. A later enqueue then starts a fresh
                    // worker, and so does this check for one added while this worker was leaving.
                    running = false;
                    if (queue.size() > 0)
                        processQueue(context);
                }
            }).start();
        }
    }

    /**
     * A null request adds nothing, but processQueue is still called.
     */
    public void enqueue(Context context, RequestData request) {
        if (request != null && context != null) {

            try {

                synchronized (queueLock) {
                    // A failed load falls back to an empty list so the new request can still be
                    // queued.
                    if (queue == null) {
                        try {
                            loadQueue(context);
                        } catch (Throwable t) {
                            queue = Collections.synchronizedList(new ArrayList<RequestData>());
                            ErrorReporter.report(t);
                        }
                    }
                }

                synchronized (queueLock) {
                    queue.add(request);
                }

                try {
                    // Saving right after the add means the request is on disk before the worker
                    // ever tries it.
                    saveQueue(context);
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                }
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }
        }

        processQueue(context);
    }

    /**
     * Replaces the in-memory list with the file contents read as an array; a missing or unreadable
     * file is logged and leaves an empty list.
     */
    public synchronized void loadQueue(Context context) {

        if (file == null)
            file = getQueueFile(context);

        if (file.getParentFile() != null && !file.getParentFile().exists())
            file.getParentFile().mkdirs();

        RequestData[] data = null;

        try {
            data = FileUtils.readObject(context, file, RequestData[].class);
        } catch (Throwable t) {
            Logger.log(true, t.getMessage());
        }

        // A new list is made on every load, so anything held only in memory is discarded; callers
        // load only at construction or while the list is null.
        queue = Collections.synchronizedList(new ArrayList<RequestData>());

        if (data != null) {
            Collections.addAll(queue, data);
        }
    }
}
