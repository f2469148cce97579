/*
 * Holds a lazily created singleton with a synchronized map from URL to Response, which callers
 * read back by URL.
 */
package ir.tapsell.sdk.api;

import ir.tapsell.sdk.log.ErrorReporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class RequestManager {

    private static final Semaphore lock = new Semaphore(1);
    private static RequestManager instance;
    private final Map<String, Response> responses;

    private RequestManager() {
        responses = Collections.synchronizedMap(new HashMap<String, Response>());
    }

    /**
     * The semaphore serializes creation; the second null check inside it stops a thread that
     * waited on the lock from building another instance.
     */
    public static RequestManager getInstance() {
        if (instance == null) {
            try {
                lock.acquire();
            } catch (Throwable t) {
                ErrorReporter.report(t);
            }

            if (instance == null) {
                instance = new RequestManager();
            }
            lock.release();
        }
        return instance;
    }

    /**
     * Returns null for a URL with no stored response.
     */
    public Response getResponse(String url){
        return responses.get(url);
    }
}
