package com.dortaria.backhome.parent;

import android.content.Intent;
import android.widget.EditText;

import com.dortaria.backhome.R;
import com.dortaria.backhome.parent.activity.InviteFamilyMemberActivity;
import com.dortaria.backhome.parent.activity.InviteSomebodyActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Family members (dial, delete) and inviting a family member. */
public class FamilyTest extends ParentTestSupport {

    /** 陈静 accepts the seeded invitation to be 王小明's aunt. */
    private static void auntJoins() {
        ok(backend("GET", "/api/v1/baby/invite/1/consent?token=" + tokenOf("13800000004")));
    }

    @Test
    public void familyMembersDialAndDelete() {
        String token = loginAs(PARENT);
        auntJoins();
        InviteSomebodyActivity family = fromGrid(1, 5, token, 1, true, InviteSomebodyActivity.class);
        assertShows(family, "陈静");
        assertShows(family, "阿姨");
        assertShows(family, "爸爸");
        int aunt = texts(family).indexOf("陈静") < texts(family).indexOf("王建国") ? 0 : 1;

        row(family, R.id.rv_member, aunt).findViewById(R.id.iv_dial).performClick();
        Intent dial = nextStarted(family);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000004", dial.getDataString());

        row(family, R.id.rv_member, aunt).findViewById(R.id.iv_delete).performClick();
        waitFor("row removed", () -> rowCount(family, R.id.rv_member) == 1);
        assertFalse(backend("GET", "/api/v1/baby/1/parents?token=" + token).toString().contains("陈静"));

        // deleting oneself is refused by the server: its message is shown, the row stays
        row(family, R.id.rv_member, 0).findViewById(R.id.iv_delete).performClick();
        waitForToast("不能删除自己");
        assertEquals(1, rowCount(family, R.id.rv_member));
    }

    @Test
    public void inviteFamilyMemberFromTheListTitle() {
        String token = loginAs(PARENT);
        InviteSomebodyActivity family = fromGrid(1, 4, token, 2, false, InviteSomebodyActivity.class);
        assertShows(family, "王建国");
        click(family, "邀请");
        InviteFamilyMemberActivity invite = follow(family, InviteFamilyMemberActivity.class);
        ((EditText) invite.findViewById(R.id.et_name)).setText("陈静");
        ((EditText) invite.findViewById(R.id.et_phone)).setText("13800000004");
        click(invite, R.id.rl_relation);
        pick(0);
        String relation = ((android.widget.TextView) invite.findViewById(R.id.tv_relation)).getText().toString();
        click(invite, R.id.btn_invite);
        android.view.View dialog = dialogWith("邀请成功");
        textView(dialog, "邀请已发送");
        dialog.findViewById(R.id.btn_i_know).performClick();
        assertTrue(invite.isFinishing());
        String invites = backend("GET", "/api/v1/baby/myInvite?token=" + tokenOf("13800000004")).toString();
        assertTrue(invites, invites.contains("王小红 的" + relation + "(陈静)"));
    }

    @Test
    public void inviteRefusesMissingFieldsAndShowsServerRefusal() {
        loginAs(PARENT);
        InviteFamilyMemberActivity invite = launch(InviteFamilyMemberActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InviteFamilyMemberActivity.class).putExtra("baby_id", "1"));
        click(invite, R.id.btn_invite);
        waitForToast("请输入成员的真实姓名");
        ((EditText) invite.findViewById(R.id.et_name)).setText("陈静");
        click(invite, R.id.btn_invite);
        waitForToast("请输入成员手机号码");
        ((EditText) invite.findViewById(R.id.et_phone)).setText("1380000000");
        click(invite, R.id.btn_invite);
        waitForToast("请输入正确的手机号码");
        ((EditText) invite.findViewById(R.id.et_phone)).setText("13800000004");
        click(invite, R.id.btn_invite);
        waitForToast("请选择成员关系");

        // 陈静 was already invited to 王小明 (seed): the server refuses, the screen stays
        click(invite, R.id.rl_relation);
        pick(0);
        click(invite, R.id.btn_invite);
        android.view.View dialog = dialogWith("邀请失败");
        textView(dialog, "已邀请过该用户，请等待对方通过");
        dialog.findViewById(R.id.btn_i_know).performClick();
        assertFalse(invite.isFinishing());
    }
}
