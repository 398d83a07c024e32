package com.talteria.android;

/**
 * Callback of AutoSyncTask and PollingTask: the host that started the task is told when it starts
 * and ends, and gives the task its application and whether it is going away.
 */
public interface AsyncTaskCompleteListener<T> {

    void onTaskComplete(T result);

    void onTaskPreExecute();

    boolean isFinishing();

    TalteriaApplication getApp();
}
