package com.welrotia.hybridshop.decoview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs every request of ShowUpScheduler: shows the scheduled push as a popup.
 */
public class AlarmWorker extends Worker {

    public AlarmWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();

        // A standby popup was already held back once by PushAlertActivity, so it now shows
        // quietly instead of being scheduled again.
        String title = getValue(data, "cmdtitle")
                .replace("[HS_STANDBY_TARGET]", "[HS_STANDBY_PROCEED]")
                .replace("[HS_STANDBY]", "[HS_STANDBY_PROCEED]");

        PushJobService.startPushAlert(getApplicationContext(), getValue(data, "cmdtype"), title,
                getValue(data, "cmdtext"), getValue(data, "cmdurl"), getValue(data, "cmdimgurl"));
        return Result.success();
    }

    // The popup reads each value with contains, so a missing one is given as ""
    private static String getValue(Data data, String key) {
        String value = data.getString(key);
        return value == null ? "" : value;
    }
}
