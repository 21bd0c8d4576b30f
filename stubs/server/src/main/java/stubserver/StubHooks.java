// Stand-in for the app's backend server: hooks under /stub/ that only tests call (the app never
// uses these paths): read the last SMS code of a phone, mark a token out of date, find a user's latest order (what
// the payment provider learns from the order string the app hands it), mark an order paid, publish another version
// of the app.
package stubserver;

final class StubHooks {

    private StubHooks() {
    }

    static void register(Router r) {
        r.get("/stub/smsCode", q -> {
            String phone = q.need("phone");
            String code = q.st.smsCode(phone);
            if (code == null) {
                throw Out.fail(404, "no code sent to " + phone);
            }
            return Out.ok(Out.obj("phone", phone, "code", code));
        });
        r.post("/stub/expireToken", q -> {
            if (!q.st.expireToken(q.need("token"))) {
                throw Out.fail(404, "unknown token");
            }
            return Out.ok("token marked out of date", null);
        });
        r.get("/stub/lastOrder", q -> {
            State.User u = q.st.userByPhone(q.need("phone"));
            State.Order last = null;
            for (State.Order o : q.st.d.orders) {
                if (u != null && o.user_id == u.user_id) {
                    last = o;
                }
            }
            if (last == null) {
                throw Out.fail(404, "no order of " + q.q("phone"));
            }
            return Out.ok(Out.obj("order_id", last.order_id, "p_id", last.p_id, "baby_id", last.baby_id,
                    "pay_type", last.pay_type, "pay_status", last.paid ? 1 : 0));
        });
        r.post("/stub/payOrder", q -> {
            State.Order o = q.st.order(q.need("order_id"));
            if (o == null) {
                throw Out.fail(404, "unknown order");
            }
            MyselfRoutes.markPaid(q.st, o);
            return Out.ok("order marked paid", Out.obj("order_id", o.order_id, "pay_status", 1));
        });
        r.post("/stub/version", q -> {
            q.st.d.version.version = q.need("version");
            return Out.ok("version record changed", Out.obj("version", q.st.d.version.version));
        });
    }
}
