/*
 * Sets the zg_activity_zgbase layout, registers each instance with ZGActivityCollector when it is
 * created, and removes it again when it is destroyed.
 */
package com.dravivio.jishoubao;

import android.app.Activity;
import android.os.Bundle;

public class ZGBaseActivity extends Activity {
    protected String TAG = getClass().getName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "zg_activity_zgbase"));
        ZGActivityCollector.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ZGActivityCollector.removeActivity(this);
    }
}
