package org.calnenor.pmjay.kiazala;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.calnenor.pmjay.activity.utility.Logger;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/** Sends one log entry (its input data) to the server's log API; retried until it is stored. */
public class LogWorker extends Worker {
    private static final String LOG_URL = "https://apis-prd.pmjay.gov.in/OneTMS/v0.1/mobileApis/saveUserLogs";

    public LogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            JSONObject entry = new JSONObject();
            for (String key : new String[]{"caseId", "date", "serverresponse", "userAction", "userViewStatus"}) {
                entry.put(key, getInputData().getString(key));
            }
            if (Utility.post(LOG_URL, entry.toString(), new StringBuilder()) == HttpURLConnection.HTTP_OK) {
                return Result.success();
            }
        } catch (Exception e) {
            Logger.e("LogWorker", e.getMessage());
        }
        return Result.retry();
    }
}
