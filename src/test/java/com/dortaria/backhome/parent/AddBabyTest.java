package com.dortaria.backhome.parent;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortaria.backhome.R;
import com.dortaria.backhome.SetRemarkActivity;
import com.dortaria.backhome.parent.activity.AddBabyActivity;
import com.dortaria.backhome.parent.activity.AddNewBabyActivity;
import com.dortaria.backhome.parent.activity.AddNewBabyInvitationActivity;
import com.dortaria.backhome.parent.event.BabyEvent;
import com.dortaria.backhome.widget.LoadDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-a-baby hub, creating a baby, and co-parent invitations. */
public class AddBabyTest extends ParentTestSupport {

    /** The other parent (13800000004) invites the logged-in parent to one of her babies. */
    private static void inviteParent(int babyId, String relation) {
        ok(backend("POST", "/api/v1/baby/" + babyId + "/invite?token=" + tokenOf("13800000004")
                + "&name=" + enc("王建国") + "&phone=" + PARENT + "&relation=" + relation));
    }

    @Test
    public void hubShowsInvitationBadgeAndAcceptingReloadsIt() {
        String token = loginAs(PARENT);
        inviteParent(3, "uncle");
        inviteParent(5, "uncle");
        AddBabyActivity hub = launch(AddBabyActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddBabyActivity.class));
        TextView badge = hub.findViewById(R.id.tv_new_invitation);
        waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());

        click(hub, R.id.rl_add_new_baby_invitation);
        AddNewBabyInvitationActivity invitations = follow(hub, AddNewBabyInvitationActivity.class);
        assertShows(invitations, "邀请您成为宝贝：陈乐乐 的叔叔");
        textView(row(invitations, R.id.rv_message, 0), "通过").performClick();
        textView(row(invitations, R.id.rv_message, 0), "已通过");
        assertEquals("type_invited", EventBus.getDefault().getStickyEvent(BabyEvent.class).type);
        JsonArray babies = backend("GET", "/api/v1/baby/myBaby?token=" + token).getAsJsonArray("data");
        assertEquals(3, babies.size());

        // delete the other (pending) invitation: the row goes, and the hub reloads its badge
        row(invitations, R.id.rv_message, 1).findViewById(R.id.iv_delete).performClick();
        waitFor("row removed", () -> rowCount(invitations, R.id.rv_message) == 1);
        invitations.finish();
        returnResult(hub, invitations);
        waitFor("badge hidden", () -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void invitationsEmptyView() {
        loginAs(PARENT);
        AddNewBabyInvitationActivity empty = launch(AddNewBabyInvitationActivity.class, new Intent());
        assertShows(empty, "暂无数据");
    }

    @Test
    public void createBabyWithAvatarNameGenderBirthdayAndRelation() throws Exception {
        String token = loginAs(PARENT);
        AddBabyActivity hub = launch(AddBabyActivity.class, new Intent());
        click(hub, R.id.rl_add_new_baby);
        AddNewBabyActivity form = follow(hub, AddNewBabyActivity.class);

        // avatar: picker -> crop -> upload
        pickAndCropAvatar(form, () -> click(form, R.id.iv_head));
        waitFor("avatar uploaded", () -> !LoadDialog.isShowing());
        click(form, R.id.btn_add); // the avatar is taken: the name is asked for next
        waitForToast("请输入宝宝姓名");

        click(form, R.id.rl_name);
        SetRemarkActivity remark = follow(form, SetRemarkActivity.class);
        ((EditText) remark.findViewById(R.id.et_input)).setText("王小虎");
        click(remark, R.id.btn_right);
        returnResult(form, remark);
        // gender
        click(form, R.id.ll_baby_gender);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // birthday: the picker opens on today; pick 2021-06-15
        click(form, R.id.ll_baby_born_date);
        pick(2021, 6, 15);
        click(form, R.id.btn_add);
        waitForToast("请选择我和宝宝的关系");
        // relation
        click(form, R.id.rl_relation);
        pick(0);
        String relation = ((TextView) form.findViewById(R.id.tv_baby_relation)).getText().toString();

        click(form, R.id.btn_add);
        waitForToast("添加成功");
        assertTrue(form.isFinishing());
        assertEquals("type_created", EventBus.getDefault().getStickyEvent(BabyEvent.class).type);

        JsonArray babies = backend("GET", "/api/v1/baby/myBaby?token=" + token).getAsJsonArray("data");
        JsonObject created = babies.get(babies.size() - 1).getAsJsonObject();
        assertEquals("王小虎", created.get("name").getAsString());
        assertTrue(created.get("avatar").getAsString(), created.get("avatar").getAsString().contains("avatar"));
        JsonObject detail = backend("GET", "/api/v1/baby/" + created.get("baby_id").getAsInt() + "/detail?token=" + token)
                .getAsJsonObject("data");
        assertEquals("2021-06-15", detail.get("birthday").getAsString());
        assertEquals(1, detail.get("gender").getAsInt());
        assertEquals(relation, detail.get("relation").getAsString());
    }

    @Test
    public void createBabyRefusesMissingFieldsInOrder() {
        loginAs(PARENT);
        AddNewBabyActivity form = launch(AddNewBabyActivity.class, new Intent());
        click(form, R.id.btn_add);
        waitForToast("请选择头像");
        // a future birthday is refused by the picker's handler
        click(form, R.id.ll_baby_born_date);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        if (next.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            pick(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH));
            waitForToast("宝宝生日不能晚于今天");
            assertEquals("", ((TextView) form.findViewById(R.id.tv_baby_born_date)).getText().toString());
        }
        assertFalse(form.isFinishing());
    }
}
