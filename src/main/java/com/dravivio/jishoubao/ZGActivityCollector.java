/*
 * Holds a static list of activities so that one call can finish all of them; entries stay
 * referenced until removeActivity drops them.
 */
package com.dravivio.jishoubao;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ZGActivityCollector {
    private static List<Activity> activities = new ArrayList<>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            // Activities already finishing are skipped.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
