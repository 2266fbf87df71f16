/*
 * Stand-in for the WeChat app: the content provider (authority com.tencent.mm.sdk.comm.provider)
 * that the WeChat SDK asks to launch a mini program. It keeps the selectionArgs of each launch
 * (appId, userName, path, type, extData) and launches nothing.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeChatStub extends ContentProvider {
    public final List<String[]> launches = new CopyOnWriteArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("/launchWXMiniprogram".equals(uri.getPath())) {
            launches.add(selectionArgs);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
