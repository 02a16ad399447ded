/*
 * Runs push subscribe and unsubscribe calls in the background through WorkManager. enqueueTask
 * stores a key in the request's input data and schedules the request, and doWork reads the key
 * back to pick the SubscribeService call.
 */
package com.quickblox.messages.services;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import logging.LogHelper;

public class SubscribeTaskWorker extends Worker {
    public SubscribeTaskWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Each call enqueues a new request with no unique name, so repeated calls queue repeated work.
     * The request starts no sooner than 3 seconds later and only once a network is connected.
     */
    public static void enqueueTask(Context context, final String extraKey) {
        Constraints constraints =
                new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

        Data input = new Data.Builder()
                .putString("task_worker_extra_key", extraKey)
                .build();

        OneTimeWorkRequest task =
                new OneTimeWorkRequest.Builder(SubscribeTaskWorker.class)
                        .setInputData(input)
                        .setInitialDelay(3L, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .build();

        WorkManager.getInstance(context).enqueue(task);
    }

    @Override
    public ListenableWorker.Result doWork() {
        String extraKey = getInputData().getString("task_worker_extra_key");
        // Only the exact keys "extraSubscribeTask" and "extraUnSubscribeTask" do anything; a
        // missing or other key just logs.
        if (TextUtils.equals(extraKey, "extraSubscribeTask")) {
            SubscribeService.subscribeToPushes(getApplicationContext(), false);
            LogHelper.log("SubscribeTaskWorker: EXTRA_SUBSCRIBE_TASK");
        } else if (TextUtils.equals(extraKey, "extraUnSubscribeTask")) {
            SubscribeService.unSubscribeFromPushes(getApplicationContext());
            LogHelper.log("SubscribeTaskWorker: EXTRA_UNSUBSCRIBE_TASK");
        }
        LogHelper.log("SubscribeTaskWorker: doWork");
        // Success is returned in every case, so WorkManager does not retry this request.
        return ListenableWorker.Result.success();
    }
}
