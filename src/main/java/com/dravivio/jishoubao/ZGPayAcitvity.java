/*
 * Payment screen that reads an order (trade number, integer amount, goods, description) from its
 * launching intent, lets the user pick a channel, and for the wx channel posts a signed order
 * request to orderUrl. Settings from config, setShowPaymentMode and setOrderUrl live in static
 * fields shared by every instance, and onCreate reads them, so they must be set before the
 * activity starts. The request runs on a background thread, and its parsed JSON reply comes back
 * to the UI thread through handler as a GET_ORDER message. A successful reply launches a WeChat
 * mini program carrying the order and merchant fields. Cancel or back sets a FAIL result and calls
 * ZGActivityCollector.finishAll.
 */
package com.dravivio.jishoubao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ZGPayAcitvity extends ZGBaseActivity {
    private String outTradeNo;
    private String money;
    private String goods;
    private String description;

    private static String merchantNo;

    private static String notification_url;

    private static String merchantName;
    private static String appSchema;
    private static String md5Key;
    //取值YES|NO,默认值NO。
    private static String autoPay = "NO";
    /**
     * Channel visibility flags read by configView; by default only the wx row is shown.
     */
    private static boolean showWx = true;
    private static boolean showZfb = false;
    private static boolean showYl = false;
    //下单地址
    private static String orderUrl = "https://gateway.example/api/order.do";

    public static void config(String merchant_name, String merchant_no, String md5_key, String appSchema, String notification_url, boolean is_auto_pay) {
        try {
            merchantName = merchant_name;
            merchantNo = merchant_no;
            md5Key = md5_key;
            ZGPayAcitvity.appSchema = appSchema;
            ZGPayAcitvity.appSchema = URLEncoder.encode(appSchema, "utf-8");
            ZGPayAcitvity.notification_url = notification_url;
            // The mini program path carries autoPay as the text YES or NO.
            if (is_auto_pay) {
                ZGPayAcitvity.autoPay = "YES";
            } else {
                ZGPayAcitvity.autoPay = "NO";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * configView reads these flags when the screen is built, so changes only show on screens
     * created afterwards.
     */
    public static void setShowPaymentMode(boolean showWx, boolean showZfb, boolean showYl){
        ZGPayAcitvity.showWx = showWx;
        ZGPayAcitvity.showZfb = showZfb;
        ZGPayAcitvity.showYl = showYl;
    }
    /**
     * Sets the endpoint that get_order_wx posts to. It must be an https URL, because
     * sendRequestWithHttpURLConnection casts the connection to HttpsURLConnection.
     */
    public static void setOrderUrl(String order_url){
        ZGPayAcitvity.orderUrl = order_url;
    }

    /**
     * Set by makeSourceData and later sent in the mini program path, so they always describe the
     * most recent order request.
     */
    private String orderTime;
    private String expireTime;

    /**
     * Selected channel. It is static, so all instances share it, and configView resets it to wx
     * each time a screen is built.
     */
    private static int payment;
    /**
     * what code for the order reply posted to handler.
     */
    private static final int GET_ORDER = 1;
    private static int wx = 1;
    private static int zfb = 2;
    private static int yl = 3;
    static {
        payment = ZGPayAcitvity.wx;
    }

    /**
     * Created at the end of onCreate on the main thread, so handleMessage runs on the UI thread,
     * where the toasts and the SDK launch happen.
     */
    private Handler handler;

    private Context mContext;

    private TextView tv_amount;
    private Button btn_pay;
    private Button btn_wx;
    private Button btn_zfb;
    private Button btn_yl;
    private Button btn_cancel;

    private LinearLayout ll_wx;
    private LinearLayout ll_zfb;
    private LinearLayout ll_yl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 已有实例被带到前台时直接关闭
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // super.onCreate registers this activity with ZGActivityCollector and sets the base
        // layout, which the next line replaces with the payment layout.
        super.onCreate(savedInstanceState);

        setContentView(ResourceUtil.getLayoutId(this, "zg_activity_zgpay"));
        // getData must run before configView, which parses money.
        getData();
        findView();
        configView();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only GET_ORDER is handled; other codes are ignored.
                switch (msg.what) {
                    case GET_ORDER:
                        deal_get_order_rep((JSONObject) msg.obj);
                        break;

                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("result", "FAIL");
        setResult(RESULT_FIRST_USER, intent);
        ZGActivityCollector.finishAll();
    }

    /**
     * A missing extra becomes null; money must be a decimal integer string, or configView throws.
     */
    private void getData() {
        Intent intent = getIntent();
        outTradeNo = intent.getStringExtra("outTradeNo");
        money = intent.getStringExtra("money");
        goods = intent.getStringExtra("goods");
        description = intent.getStringExtra("description");
    }

    private void findView() {
        tv_amount = findViewById(ResourceUtil.getId(this, "tv_amount"));
        ll_wx = findViewById(ResourceUtil.getId(this, "ll_wx"));
        ll_zfb = findViewById(ResourceUtil.getId(this, "ll_zfb"));
        ll_yl = findViewById(ResourceUtil.getId(this, "ll_yl"));
        btn_pay = findViewById(ResourceUtil.getId(this, "btn_pay"));
        btn_wx = findViewById(ResourceUtil.getId(this, "btn_wx"));
        btn_zfb = findViewById(ResourceUtil.getId(this, "btn_zfb"));
        btn_yl = findViewById(ResourceUtil.getId(this, "btn_yl"));
        btn_cancel = findViewById(ResourceUtil.getId(this, "btn_cancel"));
    }

    private void configView() {
        // money is in hundredths of the displayed unit, e.g. "1250" is shown as ￥12.5. A null or
        // non-integer value throws NumberFormatException.
        tv_amount.setText("￥"+Integer.parseInt(money) / 100.0);

        btn_pay.setEnabled(true);
        if (showWx) {
            ll_wx.setVisibility(View.VISIBLE);
        } else {
            ll_wx.setVisibility(View.GONE);
        }
        if (showZfb) {
            ll_zfb.setVisibility(View.VISIBLE);
        } else {
            ll_zfb.setVisibility(View.GONE);
        }
        if (showYl) {
            ll_yl.setVisibility(View.VISIBLE);
        } else {
            ll_yl.setVisibility(View.GONE);
        }

        //选中微信支付
        btn_wx.setSelected(true);
        payment = ZGPayAcitvity.wx;
        btn_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected button does nothing. Otherwise the three buttons
                // act as a radio group, and payment follows the selection.
                if (btn_wx.isSelected()) {return;}
                payment = ZGPayAcitvity.wx;
                btn_wx.setSelected(true);
                btn_zfb.setSelected(false);
                btn_yl.setSelected(false);
            }
        });
        btn_zfb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btn_zfb.isSelected()) {return;}
                payment = ZGPayAcitvity.zfb;
                btn_wx.setSelected(false);
                btn_zfb.setSelected(true);
                btn_yl.setSelected(false);
            }
        });
        btn_yl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btn_yl.isSelected()) {return;}
                payment = ZGPayAcitvity.yl;
                btn_wx.setSelected(false);
                btn_zfb.setSelected(false);
                btn_yl.setSelected(true);
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("result", "FAIL");
                setResult(RESULT_FIRST_USER, intent);
                ZGActivityCollector.finishAll();
            }
        });
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the wx channel places an order; any other selection just shows a toast.
                if (payment == ZGPayAcitvity.wx) {
                    if (!ZGTool.isWeixinAvilible(ZGPayAcitvity.this)) {
                        Toast.makeText(ZGPayAcitvity.this, "您的手机未安装微信，请先安装微信", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Disabled so repeated taps cannot send more orders while the request runs.
                    // Nothing in the reply handling enables it again.
                    btn_pay.setEnabled(false);
                    //request an order
                    get_order_wx();
                }
                //微信支付可用，其他支付渠道开发中
                else {
                    Toast.makeText(ZGPayAcitvity.this, "该支付方式仍在开发中，敬请期待", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the business payload for the order. As a side effect it sets orderTime and
     * expireTime, which jumpToWechat later sends. Returns null if building the JSON throws.
     */
    private JSONObject makeSourceData() {
        try {
            //尽早生成一些必要的值
            orderTime = ZGTool.getDateTimeFormat();
            expireTime = ZGTool.getExpiryTimeFormat(15); //15分钟后过期
            //title、money、out_trade_no传进来，noncestr 生成uuid
            JSONObject sourceData = new JSONObject();
            // total_fee carries the same integer string shown in tv_amount, not the value divided
            // by 100.
            sourceData.put("payment_type", "pay-wx-applet-online")
                    .put("nonce_str", ZGTool.getMyUUID())
                    .put("fee_type", "CNY")
                    .put("mch_create_ip", "127.0.0.1")
                    .put("time_start", ZGTool.getDateTime())
                    .put("time_expire", "")
                    .put("notify_url", notification_url)
                    .put("callback_url", "http://www.baidu.com")
                    .put("out_trade_no", outTradeNo)
                    .put("total_fee", money)
                    .put("body", goods)
                    .put("attach", description)
            ;
            return sourceData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Wraps sourceData in the gateway envelope and signs it. getSiginData receives the envelope
     * while sourceData is still a nested object. Only afterwards is sourceData replaced with its
     * JSON text, so changing the order of these steps changes what is signed. Returns null if any
     * step throws, including a null sourceData.
     */
    private JSONObject makeupRequestBody(JSONObject sourceData, String serviceName) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams
                    .put("version", "2.0")
                    .put("encryptType", "NONE")
                    .put("merchantNo", merchantNo)
                    .put("requestId", ZGTool.getMyUUID())
                    .put("requestTime", ZGTool.getDateTime())
                    .put("serviceName", serviceName)
                    .put("signType", "MD5")
                    .put("sourceData", sourceData);
            String signData = ZGTool.getSiginData(jsonParams, md5Key);
            jsonParams.put("signData", signData);
            // Overwrites the nested object with its JSON text; the sent body carries sourceData in
            // this string form.
            jsonParams.put("sourceData", sourceData.toString());

            Log.d("requestBodyParams=", jsonParams.toString());
            return jsonParams;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * If either builder returns null, the send thread fails on requestBody.toString and only
     * prints the trace, so no reply reaches handler.
     */
    private void get_order_wx() {
        JSONObject sourceData = makeSourceData();
        JSONObject requestBody = makeupRequestBody(sourceData, "submit.order.sdk");

        sendRequestWithHttpURLConnection(orderUrl, requestBody, GET_ORDER);
    }

    /**
     * Treats responseCode "0000" as success. In that case sourceData is itself a JSON string, and
     * a result_code of "0" carries the order numbers for the launch. Other codes show
     * err_code_des[err_code] or responseMsg in a toast. A missing key throws JSONException, which
     * is swallowed, so nothing is shown.
     */
    private void deal_get_order_rep(JSONObject object) {
        try {
            String responseCode = object.getString("responseCode");
            String sourceData = object.getString("sourceData");
            if (responseCode.equals("0000")) {
                JSONObject dataObj = new JSONObject(sourceData);
                String result_code = dataObj.getString("result_code");
                if (result_code.equals("0")) {
                    String nonce_str = dataObj.getString("nonce_str");
                    String out_trade_no = dataObj.getString("out_trade_no");
                    String order_no = dataObj.getString("order_no");
                    //jump to wechat
                    jumpToWechat(out_trade_no, order_no, nonce_str);

                } else {
                    String err_code = dataObj.getString("err_code");
                    String err_code_des = dataObj.getString("err_code_des");
                    Toast.makeText(this, err_code_des+"["+err_code+"]", Toast.LENGTH_SHORT).show();
                }
            } else {
                String responseMsg = object.getString("responseMsg");
                Toast.makeText(this, responseMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registers the app with the WeChat SDK and launches the release mini program at its home
     * page, passing order and merchant data as query parameters.
     */
    private void jumpToWechat(String out_trade_no,String order_no,String nonce_str) {
        String appId = "YOUR_WX_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        //userName为原始id
        req.userName = "YOUR_MINI_PROGRAM_ID";
        // Of these values, only appSchema was URL-encoded; the rest are concatenated as they are.
        // orderTime and expireTime come from the last makeSourceData call.
        req.path = "/pages/home/home?merchantName="+merchantName+
                "&merchantNo="+merchantNo+"&md5Key="+md5Key+"" +
                "&schema="+appSchema+"" +
                "&out_trade_no="+out_trade_no+"&order_no="+order_no+"&nonce_str="+nonce_str+""+
                "&money="+money+"&goods="+goods+"&description="+description+""+
                "&orderTime="+orderTime+"&expireTime="+expireTime+"&autoPay="+autoPay;
        //正式版:0，测试版:1，体验版:2
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }


    /**
     * Posts requestBody as JSON on a new thread with 8-second connect and read timeouts, then
     * hands the parsed reply to handler under the given what code. Any failure only prints a trace
     * and posts nothing. This includes a status of 400 or above, which makes getInputStream throw.
     */
    private void sendRequestWithHttpURLConnection(final String postUrl, final JSONObject requestBody, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpsURLConnection connection = null;
                BufferedReader reader = null;
                try{
                    URL url = new URL(postUrl);
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    //Post请求的参数
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    // getBytes() uses the platform default charset, which is UTF-8 on Android and
                    // so matches the Content-Type header.
                    out.write(requestBody.toString().getBytes());
                    // getInputStream completes the request and blocks until the reply arrives or
                    // the read timeout expires.
                    InputStream in = connection.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null){
                        response.append(line);
                    }
                    // The whole body is URL-decoded before JSON parsing, so "%xx" sequences are
                    // decoded and any "+" becomes a space.
                    String respStr = URLDecoder.decode(response.toString(), "utf-8");
                    // An empty body posts no message, so the screen gets no feedback.
                    if (!TextUtils.isEmpty(respStr)) {
                        Log.d("Response", respStr);

                        Message message = new Message();
                        message.obj = new JSONObject(respStr);
                        message.what = what;
                        // Sent from the worker thread; the UI thread then runs deal_get_order_rep.
                        handler.sendMessage(message);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                } finally {
                    // Closing the reader also closes the response stream before the connection is
                    // released.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e){
                            e.printStackTrace();
                        }
                    }
                    if(connection != null){
                        connection.disconnect();
                    }
                }
            }

        }).start();
    }

}
