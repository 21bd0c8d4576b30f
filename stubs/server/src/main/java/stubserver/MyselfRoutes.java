// Stand-in for the app's backend server: the "myself" part (function packages for a baby, orders
// and their payment state, transactions, the services directory). No payment gateway is reached:
// an order stays unpaid until a test marks it paid through POST /stub/payOrder.
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MyselfRoutes {

    private MyselfRoutes() {
    }

    static void register(Router r) {
        r.get("/api/v1/providerClass", MyselfRoutes::serviceTypes);
        r.get("/api/v1/provider", MyselfRoutes::services);
        r.get("/api/v1/packages", MyselfRoutes::packages);
        r.get("/api/v1/packagesShow", q -> {
            State.Baby b = q.st.myBaby(q.user(), q.id("baby_id"));
            return Out.ok(functionItem(functionOf(q), b));
        });
        r.get("/api/v1/unifiedorder", MyselfRoutes::placeOrder);
        r.get("/api/v1/checkOrder", MyselfRoutes::checkOrder);
        r.get("/api/v1/tradingList", MyselfRoutes::tradingList);
        r.get("/api/v1/tradingShow", MyselfRoutes::tradingShow);
        r.get("/h5/package/{id}", q -> {
            State.Function f = q.st.function(q.id("id"));
            return f == null ? new StubServer.Raw(404, "text/plain", new byte[0])
                    : StubServer.Raw.html(f.name, f.desc + "\n" + f.price_str);
        });
        r.get("/h5/service/{id}", q -> {
            for (State.Service s : q.st.d.services) {
                if (s.service_id == q.id("id")) {
                    return StubServer.Raw.html(s.name, s.desc + "\n" + s.tel);
                }
            }
            return new StubServer.Raw(404, "text/plain", new byte[0]);
        });
    }

    // ---------------------------------------------------------------- services directory

    private static Object serviceTypes(Req q) {
        q.user();
        int type = q.intParam("type", 0);
        List<State.ServiceClass> list = new ArrayList<>();
        for (State.ServiceClass c : q.st.d.service_classes) {
            if (c.type == type) {
                list.add(c);
            }
        }
        Collections.sort(list, (a, b) -> a.sort - b.sort);
        List<Object> out = new ArrayList<>();
        for (State.ServiceClass c : list) {
            out.add(Out.obj("class_id", c.class_id, "name", c.name, "sort", c.sort));
        }
        return Out.ok(out);
    }

    private static Object services(Req q) {
        q.user();
        int classId = q.intParam("class_id", 0);
        int page = q.page();
        List<State.Service> all = new ArrayList<>();
        for (State.Service s : q.st.d.services) {
            if (s.class_id == classId) {
                all.add(s);
            }
        }
        List<Object> items = new ArrayList<>();
        for (State.Service s : Out.slice(all, page, Out.PAGE_SIZE)) {
            items.add(Out.obj("pic", s.pic, "name", s.name, "desc", s.desc, "url", "/h5/service/" + s.service_id,
                    "tel", s.tel));
        }
        return Out.ok(Out.obj("items", items, "current_page", page, "page_size", Out.PAGE_SIZE));
    }

    // ---------------------------------------------------------------- functions

    private static State.Function functionOf(Req q) {
        State.Function f = q.st.function(q.id("p_id"));
        if (f == null) {
            throw Out.fail(404, "套餐不存在");
        }
        return f;
    }

    /** Days the baby has left on the package: 0 unless all its functions are open and not expired. */
    private static String remainingDays(State.Function f, State.Baby b) {
        Date until = State.parse(b.valid_time, "yyyy-MM-dd HH:mm:ss");
        Set<String> open = new LinkedHashSet<>(split(ParentRoutes.activePermissions(b)));
        if (until == null || !open.containsAll(split(f.package_ids))) {
            return "0";
        }
        long days = (until.getTime() - System.currentTimeMillis() + 86399999L) / 86400000L;
        return String.valueOf(Math.max(0, days));
    }

    private static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static Map<String, Object> functionItem(State.Function f, State.Baby b) {
        return Out.obj("p_id", f.p_id, "name", f.name, "package_ids", f.package_ids, "img", f.img,
                "url", "/h5/package/" + f.p_id, "price_str", f.price_str, "price_preferential", f.price_preferential,
                "price_actual", f.price_actual, "price", f.price, "remaining_days", remainingDays(f, b),
                "is_type", f.is_type);
    }

    private static Object packages(Req q) {
        State.Baby b = q.st.myBaby(q.user(), q.id("baby_id"));
        int page = q.page();
        List<Object> items = new ArrayList<>();
        for (State.Function f : Out.slice(q.st.d.functions, page, Out.PAGE_SIZE)) {
            items.add(functionItem(f, b));
        }
        return Out.ok(Out.obj("current_page", page, "page_size", Out.PAGE_SIZE, "items", items));
    }

    // ---------------------------------------------------------------- orders

    /**
     * Stores the order unpaid. The payment fields only name the order for the Alipay / WeChat
     * stand-ins; they are not signed by any gateway.
     */
    private static Object placeOrder(Req q) {
        State.User u = q.user();
        State.Baby b = q.st.myBaby(u, q.id("baby_id"));
        State.Function f = functionOf(q);
        String payType = q.need("pay_type");
        if (!"1".equals(payType) && !"2".equals(payType)) {
            throw Out.fail(400, "不支持的支付方式");
        }
        State.Order o = new State.Order();
        o.order_id = "BH" + State.format(new Date(), "yyyyMMddHHmmss") + q.st.randomHex(3);
        o.user_id = u.user_id;
        o.baby_id = b.baby_id;
        o.p_id = f.p_id;
        o.pay_type = payType;
        o.amount = f.price_actual;
        o.created_time = State.now();
        q.st.d.orders.add(o);
        String alipay = null;
        Map<String, Object> wechat = null;
        if ("1".equals(payType)) {
            alipay = "out_trade_no=" + o.order_id + "&subject=" + f.name + "&total_amount=" + Out.money(o.amount);
        } else {
            String nonce = q.st.randomHex(8);
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String prepay = "wx" + o.order_id;
            wechat = Out.obj("noncestr", nonce, "package_value", "Sign=WXPay", "partnerid", "stubserver",
                    "prepayid", prepay, "sign", State.md5(nonce + prepay + timestamp).toUpperCase(), "timestamp", timestamp);
        }
        return Out.ok("下单成功", Out.obj("order_id", o.order_id, "pay_alipay", alipay, "pay_wechat", wechat));
    }

    private static Object checkOrder(Req q) {
        State.User u = q.user();
        State.Order o = q.st.order(q.need("order_id"));
        if (o == null || o.user_id != u.user_id) {
            throw Out.fail(404, "订单不存在");
        }
        return Out.ok(o.paid ? "支付成功" : "订单未支付", Out.obj("pay_status", o.paid ? 1 : 0));
    }

    /** Marks the order paid: opens the package's functions for the baby and records the transaction. */
    static void markPaid(State st, State.Order o) {
        if (o.paid) {
            return;
        }
        o.paid = true;
        State.Baby b = st.baby(o.baby_id);
        State.Function f = st.function(o.p_id);
        if (b != null && f != null) {
            Set<String> open = new LinkedHashSet<>(split(ParentRoutes.activePermissions(b)));
            open.addAll(split(f.package_ids));
            b.permissions = String.join(",", open);
            Date from = State.parse(b.valid_time, "yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            if (from != null && from.after(cal.getTime())) {
                cal.setTime(from);
            }
            cal.add(Calendar.DAY_OF_MONTH, f.days);
            b.valid_time = State.format(cal.getTime(), "yyyy-MM-dd HH:mm:ss");
        }
        State.Trade t = new State.Trade();
        t.trade_id = State.nextId(st.d.trades, x -> x.trade_id);
        t.user_id = o.user_id;
        t.baby_id = o.baby_id;
        t.order_id = o.order_id;
        t.title = f == null ? "" : f.name;
        t.price = "-" + Out.money(o.amount);
        t.type = "2";
        t.pay_type = "1".equals(o.pay_type) ? "支付宝" : "微信支付";
        t.shop_desc = f == null ? "" : f.desc;
        t.create_time = State.now();
        st.d.trades.add(t);
    }

    // ---------------------------------------------------------------- transactions

    private static Object tradingList(Req q) {
        State.User u = q.user();
        int page = q.page();
        List<State.Trade> all = new ArrayList<>();
        for (State.Trade t : q.st.d.trades) {
            if (t.user_id == u.user_id) {
                all.add(t);
            }
        }
        Collections.sort(all, (a, b) -> b.create_time.compareTo(a.create_time));
        List<Object> items = new ArrayList<>();
        for (State.Trade t : Out.slice(all, page, Out.PAGE_SIZE)) {
            items.add(Out.obj("p_id", String.valueOf(t.trade_id), "title", t.title, "price", t.price,
                    "create_time", t.create_time, "type", t.type));
        }
        return Out.ok(Out.obj("page_size", Out.PAGE_SIZE, "current_page", page, "items", items));
    }

    private static Object tradingShow(Req q) {
        State.User u = q.user();
        int id = q.id("p_id");
        for (State.Trade t : q.st.d.trades) {
            if (t.trade_id == id && t.user_id == u.user_id) {
                State.Baby b = q.st.baby(t.baby_id);
                return Out.ok(Out.obj("type", t.type, "items", Out.obj("order_id", t.order_id,
                        "create_time", t.create_time, "pay_type", t.pay_type, "price", t.price,
                        "baby_name", b == null ? "" : b.name, "shop_desc", t.shop_desc)));
            }
        }
        throw Out.fail(404, "交易记录不存在");
    }
}
