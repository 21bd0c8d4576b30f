package com.dortaria.backhome.myself;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.dortaria.backhome.R;
import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.myself.activity.MoreServicesActivity;
import com.dortaria.backhome.myself.activity.MyWalletActivity;
import com.dortaria.backhome.myself.widget.RechargeDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServicesTest extends MyselfTestSupport {

    @Test
    public void moreServicesTabsListEachClassesProviders() {
        loginAs(PARENT);
        MoreServicesActivity services = launch(MoreServicesActivity.class, new Intent());
        TabLayout tabs = services.findViewById(R.id.tab_services);
        waitFor("the service classes", () -> tabs.getTabCount() == 2);
        assertEquals("早教中心", tabs.getTabAt(0).getText().toString());
        assertEquals("兴趣培训", tabs.getTabAt(1).getText().toString());
        assertShows(services, "小树苗早教中心");
        assertShows(services, "0-3岁亲子早教课程");

        RecyclerView list = services.findViewById(R.id.rv_services);
        waitFor("rows", () -> list.getLayoutManager().findViewByPosition(0) != null);
        View first = list.getLayoutManager().findViewByPosition(0);
        first.findViewById(R.id.tv_contact).performClick();
        Intent dial = nextStarted(services);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01065551111", dial.getDataString());
        first.findViewById(R.id.tv_service_details).performClick();
        Intent web = nextStarted(services);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewParameter parameter = (WebViewParameter) web.getSerializableExtra("parameters");
        assertEquals("查看详情", parameter.customTitle);
        assertTrue(parameter.url, parameter.url.endsWith("/h5/service/1"));

        ((ViewPager) services.findViewById(R.id.view_pager)).setCurrentItem(1);
        assertShows(services, "彩虹美术");
    }

    @Test
    public void rechargeAmountIsFilteredAndHandedOn() {
        loginAs(PARENT);
        MyWalletActivity wallet = launch(MyWalletActivity.class, new Intent());
        assertShows(wallet, "到期");
        float[] recharged = {-1};
        new RechargeDialog(wallet, amount -> recharged[0] = amount).showDialog();
        Dialog shown = shownDialog();
        EditText input = (EditText) shown.findViewById(R.id.et_input);
        clickInDialog(R.id.btn_next);
        assertEquals("请输入充值金额", lastToast());
        for (String key : new String[]{".", "0", "5", ".", "5", "5"}) {
            input.getText().append(key);
        }
        assertEquals("0.5", input.getText().toString());
        input.setText("");
        for (String key : new String[]{"1", "2", ".", "3", "4"}) {
            input.getText().append(key);
        }
        assertEquals("12.3", input.getText().toString());
        clickInDialog(R.id.btn_next);
        assertEquals(12.3f, recharged[0], 0.0001f);
        assertFalse(shown.isShowing());
    }
}
