/*
 * Drives payment from the pay configuration through to the callback. The products the server lists
 * decide which payments PaymentManager builds, and each test pays through YHInstance or
 * PaymentManager.doPay and reads the result in an Answer. With a single payment the order goes
 * straight out; with several, a PayDialog sheet lets the player choose. Alipay results come from
 * PayTask.setNextResult, while WeChat answers are built as intents and delivered through
 * YHWXPayEntryActivity or onActivityResult. The pays list, PayDialog's static dialog and
 * WeChatPayment's orderId are read by reflection.
 */
package com.pririzo.paylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.pririzo.SdkTestCase;
import com.pririzo.paylib.impl.HDAlipayPayment;
import com.pririzo.paylib.impl.WeChatPayment;
import com.pririzo.paylib.impl.YHWXPayEntryActivity;
import com.pririzo.paylib.view.PayDialog;
import com.pririzo.tracklib.R;
import com.pririzo.tracklib.YHInstance;
import com.pririzo.tracklib.unity.YHUnity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

public class PaymentTest extends SdkTestCase {
    private static final String ORDER = "pub-test.payments.example/api/game/v1/payment/order/create";

    /** Keeps what a pay callback got. */
    static class Answer implements YHPayCallback {
        YHPayResponse response;
        int code;
        String message;
        String payload;

        @Override
        public void onSuccess(YHPayResponse response) {
            this.response = response;
        }

        @Override
        public void onError(int resultCode, String message, String productId, String payload) {
            this.code = resultCode;
            this.message = message;
            this.payload = payload;
        }

        /**
         * Only message marks an error as done, because code stays 0 until it is set.
         */
        boolean done() {
            return response != null || message != null;
        }
    }

    /**
     * Init fetches the pay config in the background, so this polls until the pays list holds the
     * expected number of payments and then returns that list.
     */
    private List<PayInterface> startWith(int payments) {
        YHUnity.init(app, APP_ID, APP_KEY, true);
        await(() -> pays().size() == payments);
        return pays();
    }

    private static List<PayInterface> pays() {
        return ReflectionHelpers.getField(PaymentManager.getInstance(), "pays");
    }

    /**
     * Pays and waits for the callback. It is used only where no sheet choice is needed, because
     * with several payments the sheet waits for the player.
     */
    private static Answer pay(Activity game, String productId, String order) {
        Answer answer = new Answer();
        YHInstance.getInstance().pay(game, productId, order, answer);
        await(answer::done);
        return answer;
    }

    @Test
    public void configMakesOnePaymentPerKnownKeyInOrder() {
        // Three keys, one of them unknown: only the two known ones become payments, in config
        // order and numbered from 1.
        server.putProduct("xd_alipay", "gem", "宝石", "6");
        server.putProduct("unknown_pay", "gem", "宝石", "6");
        server.putProduct("wechat", "gem", "宝石", "6");
        List<PayInterface> pays = startWith(2);
        assertTrue(pays.get(0) instanceof HDAlipayPayment);
        assertTrue(pays.get(1) instanceof WeChatPayment);
        assertEquals(1, pays.get(0).getId());
        assertEquals(2, pays.get(1).getId());
        // The pay config is fetched once.
        assertEquals(1, server.received("pub-test.paysdk.example/api/game/v1/payment/payConfig").size());
    }

    @Test
    public void payWithoutPaymentsOrProductFails() {
        // Before init there are no payments, which gives code -1. After init, a product id the
        // config lacks gives code -2.
        Answer none = pay(game(), "gem", "o1");
        assertEquals(-1, none.code);
        assertEquals("not found payments", none.message);

        server.putProduct("xd_alipay", "gem", "宝石", "6");
        startWith(1);
        Answer unknown = pay(game(), "coin", "o1");
        assertEquals(-2, unknown.code);
        assertEquals("not found productInfo", unknown.message);
    }

    @Test
    public void alipayOrderIsMadeThenPaidOrLeft() {
        server.putProduct("xd_alipay", "gem", "宝石", "6");
        startWith(1);
        // The single payment is used without a sheet. This order ends with code 6001, and the
        // order string comes back as the payload.
        Answer left = pay(game(), "gem", "o1");
        assertEquals(6001, left.code);
        assertEquals("o1", left.payload);

        // The order request names the channel, an extra JSON flag carried as a string, the payload
        // and the product.
        JsonObject order = server.received(ORDER).get(0);
        assertEquals("xd_alipay", order.get("channelId").getAsString());
        assertEquals("{\"flag\":\"APP\"}", order.get("extra").getAsString());
        assertEquals("o1", order.get("payload").getAsString());
        assertEquals("gem", order.get("productId").getAsString());

        // With result 9000 the payment succeeds. The response carries the channel, price, payload
        // and product, and the order info given to PayTask contains the new order id.
        PayTask.setNextResult("9000");
        Answer paid = pay(game(), "gem", "o2");
        assertEquals("xd_alipay", paid.response.getChannel());
        assertEquals("6", paid.response.getPrice());
        assertEquals("o2", paid.response.getPayload());
        assertEquals("gem", paid.response.getProductId());
        assertTrue(PayTask.getLastOrderInfo().contains(paid.response.getOrderId()));
    }

    @Test
    public void paySheetListsThePaymentsAndPaysWithTheChosenOne() {
        server.putProduct("alipay", "gem", "宝石", "6");
        server.putProduct("wechat", "gem", "宝石", "6");
        server.putProduct("xd_alipay", "gem", "宝石", "6");
        startWith(3);
        Activity game = game();
        Answer answer = new Answer();
        YHInstance.getInstance().pay(game, "gem", "o1", answer);
        // The sheet appears once posted main-thread work has run, and one second of looper time
        // covers that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PayDialog dialog = ReflectionHelpers.getStaticField(PayDialog.class, "dialog");
        assertTrue(dialog.isShowing());
        assertEquals("宝石", ((TextView) dialog.findViewById(R.id.pay_shop_name)).getText().toString());
        // The price is shown as the config price with a ￥ prefix.
        assertEquals("￥6", ((TextView) dialog.findViewById(R.id.pay_shop_price)).getText().toString());
        assertEquals("收款方", ((TextView) dialog.findViewById(R.id.pay_payee)).getText().toString());
        assertEquals("取消支付", ((Button) dialog.findViewById(R.id.pay_cancel)).getText().toString());
        ListView items = dialog.findViewById(R.id.pay_items);
        assertEquals(3, items.getAdapter().getCount());
        // Row 1 is the second payment, shown with its name.
        android.view.View row = items.getAdapter().getView(1, null, items);
        assertEquals("微信", ((TextView) row.findViewById(R.id.pay_item_name)).getText().toString());
        // Rows are recycled between the name layout and the icon-only layout of item id 3.
        android.view.View iconOnly = items.getAdapter().getView(2, null, items);
        // A recycled icon-only view is not reused for the named row 0, and a named view is not
        // reused for the icon-only row 2.
        assertEquals("支付宝", ((TextView) items.getAdapter().getView(0, iconOnly, items)
                .findViewById(R.id.pay_item_name)).getText().toString());
        assertNull(items.getAdapter().getView(2, row, items).findViewById(R.id.pay_item_name));
        // getPayItemInfoList with 1 and an empty string lists the WeChat item second, with its own
        // icon.
        assertEquals(R.drawable.zk_we_pay, ((PayItemInfo) PaymentManager.getInstance()
                .getPayItemInfoList(game, 1, "").get(1)).getIconID());

        // Choosing row 0 pays through alipay, and the sheet closes once the looper runs.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, items.getAdapter().getItemId(0));
        await(answer::done);
        assertEquals(6001, answer.code);
        assertEquals("alipay", server.received(ORDER).get(0).get("channelId").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());

        YHInstance.getInstance().pay(game, "gem", "o2", new Answer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PayDialog again = ReflectionHelpers.getStaticField(PayDialog.class, "dialog");
        ((Button) again.findViewById(R.id.pay_cancel)).performClick();
        // Cancel closes the sheet and clears the static field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(again.isShowing());
        assertNull(ReflectionHelpers.getStaticField(PayDialog.class, "dialog"));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
    public void paySheetOnAPadIsScaledToTheScreen() {
        server.putProduct("alipay", "gem", "宝石", "6");
        server.putProduct("wechat", "gem", "宝石", "6");
        startWith(2);
        YHInstance.getInstance().pay(game(), "gem", "o1", new Answer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The qualifiers give a landscape 1024 × 768 dp screen at mdpi, one pixel per dp. Here
        // 768000 / 1334 ≈ 575.7, which rounds up to 576.
        PayDialog dialog = ReflectionHelpers.getStaticField(PayDialog.class, "dialog");
        // 750 * 1024 / 1334, rounded up.
        assertEquals(576, dialog.findViewById(R.id.pay_ui).getLayoutParams().height);
    }

    /** WeChat's answer as the WeChat app sends it back to the game. */
    private Intent weChatAnswer(int errCode, String errStr) {
        // Fills in a pay response and has the open SDK's MMessageActV2 send it, as the WeChat app
        // would, to this package's entry activity.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = YHWXPayEntryActivity.class.getName();
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // Robolectric records the started activity instead of running it. Its intent is taken back
        // below so the test decides where to deliver it.
        MMessageActV2.send(app, args);
        // The WeChat app marks its answers with its token.
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", args.token);
    }

    /** Waits until WeChatPayment has sent the PayReq of an order other than the one given. */
    private static void awaitWeChatOrder(String previous) {
        await(() -> {
            // WeChatPayment keeps the id of its current order, so a non-null id that differs from
            // the previous one shows a new request went out.
            String orderId = ReflectionHelpers.getField(WeChatPayment.getInstance(), "orderId");
            return orderId != null && !orderId.equals(previous);
        });
    }

    @Test
    public void weChatOrderIsAnsweredThroughTheEntryActivityOrOnActivityResult() {
        server.putProduct("wechat", "gem", "宝石", "6");
        startWith(1);
        Activity game = game();
        Answer paid = new Answer();
        YHInstance.getInstance().pay(game, "gem", "o1", paid);
        // Passing null means any order counts, which fits the first payment.
        awaitWeChatOrder(null);

        // errCode 0 delivered through the entry activity completes the payment with the order's
        // data.
        Robolectric.buildActivity(YHWXPayEntryActivity.class, weChatAnswer(0, null)).setup();
        await(paid::done);
        assertEquals("wechat", paid.response.getChannel());
        assertEquals("6", paid.response.getPrice());
        assertEquals("o1", paid.response.getPayload());

        Answer cancelled = new Answer();
        YHInstance.getInstance().pay(game, "gem", "o2", cancelled);
        // Waits for the second order, so the answer is matched to it and not to the first.
        awaitWeChatOrder(paid.response.getOrderId());
        // Delivered through onActivityResult instead. The callback has fired by the time this
        // returns, since code and message are checked without await: -2, with the text given as
        // errStr.
        YHInstance.getInstance().onActivityResult(0, 0, weChatAnswer(-2, "用户取消"));
        assertEquals(-2, cancelled.code);
        assertEquals("用户取消", cancelled.message);
    }

    @Test
    public void orderFailuresReachTheCallback() {
        server.putProduct("xd_alipay", "gem", "宝石", "6");
        server.putProduct("alipay", "coin", "金币", "1");
        startWith(2);
        Answer refused = new Answer();
        // Payment ids follow config order, so 2 is the alipay payment, which lists only coin.
        // Ordering gem through it comes back with 2001 and product not found.
        PaymentManager.getInstance().doPay(2, game(), "gem", "o1", refused);
        await(refused::done);
        assertEquals(2001, refused.code);
        assertEquals("product not found", refused.message);

        // Nothing listens on port 1.
        System.setProperty("yh.server", "http://127.0.0.1:1/");
        // Payment 1 then cannot reach the server at all and reports -1 with server error.
        Answer lost = new Answer();
        PaymentManager.getInstance().doPay(1, game(), "gem", "o1", lost);
        await(lost::done);
        assertEquals(-1, lost.code);
        assertEquals("server error", lost.message);
    }
}
