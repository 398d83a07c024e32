package com.talteria.android.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Utility that executes work on a dedicated background thread while delivering results onto the main
 * thread.
 */
public final class BackgroundExecutor {

    /**
     * A single worker thread means tasks run one at a time in submission order, so a slow task
     * delays every later one.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private BackgroundExecutor() {
        // utility class
    }

    /**
     * Callback that will be invoked on the main thread once the asynchronous work completes.
     *
     * @param <T> result value type
     */
    public interface Callback<T> {
        void onSuccess(T result);

        void onError(String errorMessage);
    }

    /**
     * Represents the outcome of a background operation. Consumers may pass a concrete result on
     * success or an error message on failure.
     *
     * @param <T> result value type returned by the background work
     */
    public static final class Result<T> {
        private final T data;
        private final String error;

        private Result(T data, String error) {
            this.data = data;
            this.error = error;
        }

        public static <T> Result<T> success(T data) {
            return new Result<>(data, null);
        }

        public static <T> Result<T> error(String message) {
            return new Result<>(null, message);
        }

        /**
         * Success is decided only by a null error, so success(null) still counts as success and
         * error(null) would also be delivered as success.
         */
        boolean isSuccess() {
            return error == null;
        }

        T getData() {
            return data;
        }

        String getError() {
            return error;
        }
    }

    /**
     * Execute a background task while {@link Callback} methods are delivered on the main thread.
     *
     * @param work     background work to execute
     * @param callback callback notified once work completes
     * @param <T>      success result type
     */
    public static <T> void run(final Callable<Result<T>> work,
                               final Callback<T> callback) {
        // Only Exception is caught; an Error thrown by the work ends the task and no callback is
        // ever posted.
        EXECUTOR.execute(() -> {
            Result<T> result;
            try {
                result = work.call();
            } catch (Exception ex) {
                // Callers always get a non-null message, because an exception without one is
                // reported as "unknown_error".
                String message = ex.getMessage() != null ? ex.getMessage() : "unknown_error";
                result = Result.error(message);
            }
            final Result<T> finalResult = result;
            // Both callback methods run on the main looper, so callers may touch views there but
            // must not block.
            MAIN_HANDLER.post(() -> {
                if (finalResult.isSuccess()) {
                    callback.onSuccess(finalResult.getData());
                } else {
                    callback.onError(finalResult.getError());
                }
            });
        });
    }
}
