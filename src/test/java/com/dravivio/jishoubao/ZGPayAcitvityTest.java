/*
 * Drives the payment activity under Robolectric against GatewayStub, an HTTPS order server on
 * loopback, and WeChatStub, a content provider registered under the WeChat SDK authority. setUp
 * resets the activity's static configuration before every test, because one test swaps in a wrong
 * key, and tearDown stops the server. Helpers open the screen with a fixed order, look views up by
 * resource name and poll the main looper while a background request completes. Tests check the
 * amount and rows shown, method selection, FAIL results on cancel and back, the WeChat check, the
 * order sent and the mini-program path built from it.
 */
package com.dravivio.jishoubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GatewayStub;
import stubs.WeChatStub;

@RunWith(RobolectricTestRunner.class)
public class ZGPayAcitvityTest {
    /**
     * Holds non-ASCII text plus ?, & and =, so the path check proves the schema is URL-encoded
     * inside the mini-program path.
     */
    private static final String SCHEMA = "jsb://paid?shop=书店&from=sdk";
    private GatewayStub gateway;

    @Before
    public void setUp() throws Exception {
        // setUp configures the same merchant and key, so requests sign correctly unless a test
        // changes the key.
        gateway = new GatewayStub("M1001", "secret");
        ZGPayAcitvity.setOrderUrl(gateway.url());
        ZGPayAcitvity.config("书店", "M1001", "secret", SCHEMA, "https://shop.example/notify", true);
        // Flags follow the ll_wx, ll_zfb and ll_yl rows, as the first test shows; here ll_yl is
        // hidden.
        ZGPayAcitvity.setShowPaymentMode(true, true, false);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private static ZGPayAcitvity open(String outTradeNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZGPayAcitvity.class)
                .putExtra("outTradeNo", outTradeNo).putExtra("money", "1234")
                .putExtra("goods", "book").putExtra("description", "one_book");
        // setup() runs create, start, resume and visible, so the layout is inflated and views
        // accept clicks.
        return Robolectric.buildActivity(ZGPayAcitvity.class, intent).setup().get();
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(ResourceUtil.getId(activity, name));
    }

    private static void tap(Activity activity, String name) {
        view(activity, name).performClick();
    }

    private static WeChatStub installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        return Robolectric.setupContentProvider(WeChatStub.class, "com.tencent.mm.sdk.comm.provider");
    }

    //请求在后台线程，等它的回复到达主线程
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds; on timeout it returns quietly and the
        // next assertion fails instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void opensWithAmountShownRowsAndWeChatSelected() {
        ZGPayAcitvity.setShowPaymentMode(true, false, true);
        ZGPayAcitvity activity = open("T1");
        // The money extra 1234 is shown divided by 100.
        assertEquals("￥12.34", ((TextView) view(activity, "tv_amount")).getText().toString());
        assertTrue(view(activity, "btn_wx").isSelected());
        assertEquals(View.VISIBLE, view(activity, "ll_wx").getVisibility());
        assertEquals(View.GONE, view(activity, "ll_zfb").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "ll_yl").getVisibility());
    }

    @Test
    public void pickingAnotherMethodSelectsItAndIsStillInDevelopment() {
        ZGPayAcitvity activity = open("T1");
        tap(activity, "btn_zfb");
        Button wx = (Button) view(activity, "btn_wx");
        Button zfb = (Button) view(activity, "btn_zfb");
        assertTrue(zfb.isSelected());
        assertFalse(wx.isSelected());
        assertNotEquals(wx.getCurrentTextColor(), zfb.getCurrentTextColor());
        tap(activity, "btn_pay");
        assertEquals("该支付方式仍在开发中，敬请期待", ShadowToast.getTextOfLatestToast());
    }

    private static void assertFailResult(Activity activity) {
        assertTrue(activity.isFinishing());
        // Cancel and back both end with RESULT_FIRST_USER and result FAIL.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertEquals("FAIL", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void cancelAndBackFailAndFinishEverySdkActivity() {
        ZGPayAcitvity first = open("T1");
        // Cancelling the second screen must finish the first one too.
        ZGPayAcitvity second = open("T1");
        tap(second, "btn_cancel");
        assertFailResult(second);
        assertTrue(first.isFinishing());
        ZGPayAcitvity third = open("T1");
        third.onBackPressed();
        assertFailResult(third);
    }

    @Test
    public void broughtToFrontClosesAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZGPayAcitvity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Only create() runs: with FLAG_ACTIVITY_BROUGHT_TO_FRONT the activity must finish within
        // onCreate.
        assertTrue(Robolectric.buildActivity(ZGPayAcitvity.class, intent).create().get().isFinishing());
    }

    @Test
    public void reopenedScreenPaysWithWeChatAgainAndNeedsItInstalled() {
        ZGPayAcitvity first = open("T1");
        tap(first, "btn_zfb");
        tap(first, "btn_cancel");
        // A fresh screen selects WeChat again despite the earlier btn_zfb pick; without the
        // com.tencent.mm package no order reaches the gateway.
        tap(open("T1"), "btn_pay");
        assertEquals("您的手机未安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(gateway.orders.isEmpty());
    }

    @Test
    public void payingWithWeChatOrdersAndLaunchesTheMiniProgram() throws Exception {
        WeChatStub weChat = installWeChat();
        ZGPayAcitvity activity = open("T7");
        tap(activity, "btn_pay");
        assertFalse(view(activity, "btn_pay").isEnabled());
        await(() -> !weChat.launches.isEmpty());

        JSONObject order = gateway.orders.get(0);
        assertEquals("1234", order.getString("total_fee"));
        assertEquals("https://shop.example/notify", order.getString("notify_url"));
        // Index 2 of the launch's selectionArgs is the path, carrying config, order fields and the
        // gateway's order_no as parameters.
        String path = weChat.launches.get(0)[2];
        for (String part : new String[] {"merchantName=书店", "merchantNo=M1001", "md5Key=secret",
                "schema=" + URLEncoder.encode(SCHEMA, "utf-8"), "autoPay=YES", "out_trade_no=T7",
                "order_no=" + order.getString("order_no"), "money=1234", "goods=book", "description=one_book"}) {
            assertTrue(path, path.contains(part));
        }
    }

    @Test
    public void gatewayRefusalsAreToasted() throws Exception {
        WeChatStub weChat = installWeChat();
        tap(open("T8"), "btn_pay");
        await(() -> !weChat.launches.isEmpty());
        // Reusing T8 makes the gateway answer ORDER_EXISTS, toasted as err_code_des then the code
        // in brackets.
        tap(open("T8"), "btn_pay");
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("out_trade_no already taken[ORDER_EXISTS]", ShadowToast.getTextOfLatestToast());

        // Key wrong no longer matches the gateway's secret, so it answers code 1002 and the toast
        // is responseMsg alone.
        ZGPayAcitvity.config("书店", "M1001", "wrong", SCHEMA, "https://shop.example/notify", false);
        tap(open("T9"), "btn_pay");
        // Waits for the toast text to change, since the ORDER_EXISTS toast is still the latest.
        await(() -> !"out_trade_no already taken[ORDER_EXISTS]".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("signData does not match", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signatureSortsTheFieldsAndAppendsTheKey() throws Exception {
        // Keys are put in b first, so a passing digest shows they were sorted.
        JSONObject params = new JSONObject().put("b", "2").put("a", "1");
        //MD5("a=1&b=2&key=k")
        assertEquals("F8F06AFA2E241A36469B9DAC959B3474", ZGTool.getSiginData(params, "k"));
    }
}
