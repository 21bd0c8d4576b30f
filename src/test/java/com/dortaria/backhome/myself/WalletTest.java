package com.dortaria.backhome.myself;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.myself.activity.BalanceDetailsActivity;
import com.dortaria.backhome.myself.activity.BalanceDetailsListActivity;
import com.dortaria.backhome.myself.activity.MyWalletActivity;
import com.dortaria.backhome.myself.activity.OpenFunctionActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class WalletTest extends MyselfTestSupport {

    private static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void walletShowsEachBabysServicesAndOffersTheMissingOnes() {
        loginAs(PARENT);
        MyWalletActivity wallet = launch(MyWalletActivity.class, new Intent());
        RecyclerView babies = wallet.findViewById(R.id.rv_baby);
        RecyclerView enabled = wallet.findViewById(R.id.rv_services_enabled);
        RecyclerView disabled = wallet.findViewById(R.id.rv_services_disabled);
        waitFor("the first baby's services", () -> count(enabled) == 9);
        assertEquals(2, count(babies));
        assertEquals(View.GONE, wallet.findViewById(R.id.ll_services_disabled).getVisibility());
        assertShows(wallet, "0.00");
        assertShows(wallet, "23:59:59 到期");

        tapRow(babies, 1);
        waitFor("the second baby's missing services", () -> count(disabled) > 0);
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.ll_services_disabled).getVisibility());
        tapRow(disabled, 0);
        clickInDialog(R.id.tv_positive_button);
        Intent open = nextStarted(wallet);
        assertEquals(OpenFunctionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("baby_id", 0));
        assertEquals("王小红", open.getStringExtra("baby_name"));
    }

    @Test
    public void tradeListAndATradesDetail() {
        loginAs(PARENT);
        MyWalletActivity wallet = launch(MyWalletActivity.class, new Intent());
        wallet.findViewById(R.id.btn_right).performClick();
        BalanceDetailsListActivity list = open(wallet, BalanceDetailsListActivity.class);
        assertShows(list, "-158.00元");
        assertShows(list, "100.00元");
        RecyclerView rows = list.findViewById(R.id.rv_balance_details);
        tapRow(rows, 0);
        BalanceDetailsActivity detail = open(list, BalanceDetailsActivity.class);
        assertShows(detail, "BH20240901101200a1b2c3");
        assertEquals("全功能年卡", text(detail.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("交易成功", text(detail.getWindow().getDecorView(), R.id.tv_state));
        assertEquals("王小明", text(detail.getWindow().getDecorView(), R.id.tv_baby_name));
        assertEquals(View.GONE, ((View) detail.findViewById(R.id.tv_payment_type).getParent()).getVisibility());

        detail.findViewById(R.id.tv_doubt).performClick();
        clickInDialog(R.id.tv_positive_button);
        Intent dial = nextStarted(detail);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008000000", dial.getDataString());
    }

    @Test
    public void rechargeTradeShowsItsPaymentTypeAndAnUnknownTradeIsRefused() {
        loginAs(PARENT);
        BalanceDetailsListActivity list = launch(BalanceDetailsListActivity.class, new Intent());
        RecyclerView rows = list.findViewById(R.id.rv_balance_details);
        waitFor("two trades", () -> count(rows) >= 2);
        tapRow(rows, 1);
        View row = rows.getLayoutManager().findViewByPosition(1);
        assertEquals(ContextCompat.getColor(list, R.color.c_FF0628), ((TextView) row.findViewById(R.id.tv_money)).getCurrentTextColor());
        BalanceDetailsActivity detail = open(list, BalanceDetailsActivity.class);
        assertShows(detail, "微信支付");
        assertEquals(View.GONE, ((View) detail.findViewById(R.id.tv_baby_name).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) detail.findViewById(R.id.tv_desc).getParent()).getVisibility());

        Intent unknown = new Intent(list, BalanceDetailsActivity.class).putExtra("function_id", "99").putExtra("title", "x");
        launch(BalanceDetailsActivity.class, unknown);
        waitForToast("交易记录不存在");
    }
}
