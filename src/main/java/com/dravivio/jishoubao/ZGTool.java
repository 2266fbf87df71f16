/*
 * Static helpers: whether the com.tencent.mm package is installed, local-time stamps, a dash-free
 * random UUID, and an MD5 request signature that GatewayStub recomputes to verify requests.
 */
package com.dravivio.jishoubao;

import android.content.Context;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class ZGTool {
    public static boolean isWeixinAvilible(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDateTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public static String getDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String getExpiryTimeFormat(int minutes) {
        // The 1000L makes the product long; 30 minutes adds 1,800,000 ms, and negative minutes
        // give a past time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + minutes * 60 * 1000L));
    }

    public static String getMyUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    //按参数名排序拼成 name=value&...&key=md5Key，取UTF-8字节的MD5，大写十六进制
    public static String getSiginData(JSONObject params, String key) throws Exception {
        List<String> names = new ArrayList<>();
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            names.add(it.next());
        }
        // Natural String order, so uppercase names sort before lowercase ones.
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            // Values go in through toString, so the number 5 and the string "5" sign alike; empty
            // params sign only key=<key>.
            sb.append(name).append("=").append(params.get(name)).append("&");
        }
        sb.append("key=").append(key);
        byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("utf-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02X pads each byte to two uppercase digits, negative bytes included, so 16 bytes
            // give 32 characters.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
