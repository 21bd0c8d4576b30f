package com.dortaria.backhome.myself;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.myself.activity.FunctionDetailsActivity;
import com.dortaria.backhome.myself.activity.OpenFunctionActivity;
import com.dortaria.backhome.myself.activity.PayActivity;
import com.dortaria.backhome.myself.activity.PayResultActivity;
import com.dortaria.backhome.myself.api.result.FunctionItem;
import com.dortaria.backhome.wxapi.WXPayEntryActivity;
import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends MyselfTestSupport {

    @Before
    public void noEventsOrBillingAnswersLeft() {
        EventBus.getDefault().removeAllStickyEvents();
        ShadowDialog.reset();
    }

    @After
    public void sdksBackToUnpaid() {
        WXAPIFactory.setWXAppInstalledForTest(false);
    }

    /** PayActivity started the way OpenFunctionActivity and FunctionDetailsActivity start it. */
    /** The pay screen as reached from the home screen (which it returns to when done). */
    private PayActivity payFor(String functionId, int babyId, String babyName) {
        launch(com.dortaria.backhome.MainActivity.class, new Intent());
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra("function_id", functionId).putExtra("baby_id", babyId).putExtra("baby_name", babyName);
        PayActivity pay = launch(PayActivity.class, intent);
        assertShows(pay, "确认支付");
        return pay;
    }

    private static void choose(PayActivity pay, int method) {
        tapRow(pay.findViewById(R.id.rv_payment_methods), method);
    }

    private static JsonObject lastOrder() {
        return backend("GET", "/stub/lastOrder?phone=" + PARENT).getAsJsonObject("data");
    }

    @Test
    public void functionCatalogueAndDetailLeadToPaying() {
        loginAs(PARENT);
        Intent fromWallet = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), OpenFunctionActivity.class)
                .putExtra("baby_id", 2).putExtra("baby_name", "王小红");
        OpenFunctionActivity catalogue = launch(OpenFunctionActivity.class, fromWallet);
        assertShows(catalogue, "家校互通套餐");
        assertShows(catalogue, "¥98/年");
        RecyclerView rows = catalogue.findViewById(R.id.rv_functions);
        waitFor("rows", () -> rows.getLayoutManager().findViewByPosition(1) != null);
        rows.getLayoutManager().findViewByPosition(1).performClick();
        FunctionDetailsActivity details = open(catalogue, FunctionDetailsActivity.class);
        assertShows(details, "家校互通套餐");
        assertShows(details, "¥68/年");
        details.findViewById(R.id.btn_function_open).performClick();
        Intent pay = nextStarted(details);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("2", pay.getStringExtra("function_id"));
        assertEquals(2, pay.getIntExtra("baby_id", 0));
        assertEquals("王小红", pay.getStringExtra("baby_name"));

        rows.getLayoutManager().findViewByPosition(0).findViewById(R.id.btn_function_open).performClick();
        assertEquals("1", nextStarted(catalogue).getStringExtra("function_id"));
    }

    @Test
    public void homeGridOffersToOpenAFunctionTheBabyLacks() {
        loginAs(PARENT);
        MainActivity main = launch(MainActivity.class, new Intent());
        assertShows(main, "王小红");
        tapRow(main.findViewById(R.id.rv_baby), 1);
        RecyclerView grid = main.findViewById(R.id.rv_option);
        waitFor("the second baby's grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 8);
        tapRow(grid, 7);
        clickInDialog(R.id.tv_positive_button);
        Intent open = nextStarted(main);
        assertEquals(OpenFunctionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("baby_id", 0));
        assertEquals("王小红", open.getStringExtra("baby_name"));
    }

    @Test
    public void paidWithWeChatTheOrderIsCheckedAndTheResultShown() {
        loginAs(PARENT);
        PayActivity pay = payFor("2", 2, "王小红");
        String total = ((TextView) pay.findViewById(R.id.tv_total_money)).getText().toString();
        assertTrue(total, total.endsWith("68.00"));
        assertShows(pay, "王小红");
        WXAPIFactory.setWXAppInstalledForTest(true);
        WXAPIFactory.setNextPayErrCodeForTest(0);
        choose(pay, 1);
        pay.findViewById(R.id.btn_pay).performClick();
        Intent wechat = nextStarted(pay);
        assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
        JsonObject order = lastOrder();
        assertEquals("2", order.get("pay_type").getAsString());
        // the provider's notification reaches the server before WeChat hands the answer back
        backend("POST", "/stub/payOrder?order_id=" + order.get("order_id").getAsString());
        launch(WXPayEntryActivity.class, wechat);

        PayResultActivity result = open(pay, PayResultActivity.class);
        assertShows(result, "支付成功");
        assertShows(result, total);
        JsonObject baby = backend("GET", "/api/v1/baby/2/detail?token=" + com.dortaria.backhome.application.GlobalTokenHolder.getToken()).getAsJsonObject("data");
        assertTrue(baby.get("permissions").getAsString().contains("9"));
        result.findViewById(R.id.btn_home).performClick();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void alipaySaysPaidButTheServerDoesNotSoTheCheckFails() {
        loginAs(PARENT);
        PayActivity pay = payFor("1", 1, "王小明");
        pay.findViewById(R.id.btn_pay).performClick();
        assertEquals("请选择支付方式", lastToast());
        choose(pay, 0);
        PayTask.setNextResultForTest("9000");
        pay.findViewById(R.id.btn_pay).performClick();
        PayResultActivity result = open(pay, PayResultActivity.class);
        assertShows(result, "支付结果查询失败");
        assertShows(result, "如已扣款，请联系客服");
        assertEquals(0, lastOrder().get("pay_status").getAsInt());
        result.findViewById(R.id.btn_repay).performClick();
        assertTrue(result.isFinishing());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void cancelledOrUninstalledSdksAndTheProblemButton() {
        loginAs(PARENT);
        PayActivity pay = payFor("1", 1, "王小明");
        choose(pay, 0);
        pay.findViewById(R.id.btn_pay).performClick();
        waitForToast("用户中途取消");
        assertFalse(shownDialogOrNull());

        choose(pay, 1);
        pay.findViewById(R.id.btn_pay).performClick();
        waitForToast("未安装微信，请选择其他支付方式");
        clickInDialog(R.id.tv_negative_button);
        waitForToast("订单未支付");
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertFalse(pay.isFinishing());

        // paid after all: the same button closes the pay screens without a result page
        String unpaid = lastOrder().get("order_id").getAsString();
        pay.findViewById(R.id.btn_pay).performClick();
        waitFor("a second order", () -> !unpaid.equals(lastOrder().get("order_id").getAsString()));
        backend("POST", "/stub/payOrder?order_id=" + lastOrder().get("order_id").getAsString());
        clickInDialog(R.id.tv_negative_button);
        waitForToast("支付成功");
        assertTrue(pay.isFinishing());
        assertNull(shadowOf(pay).getNextStartedActivity());
    }

    @Test
    public void theAgreementLinkOpensTheAgreement() throws Exception {
        loginAs(PARENT);
        assertAgreementLinkOpensTheAgreement(payFor("1", 1, "王小明"));
    }

    @Test
    public void leavingThePayScreenAsksFirst() {
        loginAs(PARENT);
        PayActivity pay = payFor("1", 1, "王小明");
        pay.onBackPressed();
        clickInDialog(R.id.tv_positive_button);
        assertFalse(pay.isFinishing());
        pay.onBackPressed();
        clickInDialog(R.id.tv_negative_button);
        assertTrue(pay.isFinishing());
    }

    private static boolean shownDialogOrNull() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }
}
