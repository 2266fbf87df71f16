/*
 * Resolves resource ids from their names at run time, by type layout or id.
 */
package com.dravivio.jishoubao;

import android.content.Context;

public class ResourceUtil {
    //按名字在宿主应用的包里查资源id
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * getIdentifier returns 0 when no id has this name.
     */
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
