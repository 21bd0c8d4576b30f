package com.dortaria.backhome.myself;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dortaria.backhome.QRCodeInfoActivity;
import com.dortaria.backhome.bean.QRCodeBean;

import com.dortaria.backhome.MainActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.common.CropImageActivity;
import com.dortaria.backhome.myself.activity.ChangeNickAndSignatureActivity;
import com.dortaria.backhome.myself.activity.UserDetailActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends MyselfTestSupport {

    private JsonObject me(String token) {
        return backend("GET", "/api/v1/user/detail?token=" + token).getAsJsonObject("data");
    }

    @Test
    public void nicknameChangedFromTheMyselfTabShowsThereAfterwards() {
        String token = loginAs(PARENT);
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.tab_myself).performClick();
        assertShows(main, "陪伴是最好的教育");
        main.findViewById(R.id.ll_my_info).performClick();
        UserDetailActivity detail = open(main, UserDetailActivity.class);
        assertShows(detail, "小明爸爸");
        detail.findViewById(R.id.rl_nick).performClick();
        Intent editIntent = nextStarted(detail);
        ChangeNickAndSignatureActivity editor = launch(ChangeNickAndSignatureActivity.class, editIntent);
        ((EditText) editor.findViewById(R.id.et_name)).setText("明明爸");
        editor.findViewById(R.id.btn_right).performClick();
        returnResult(detail, editor);
        waitForToast("修改昵称成功");
        assertEquals("明明爸", me(token).get("nickname").getAsString());
        detail.finish();
        assertShows(main, "明明爸");
    }

    @Test
    public void avatarPickedFromStorageIsCroppedUploadedAndSaved() throws Exception {
        String token = loginAs(PARENT);
        File png = writePicture("me.png", 300, 200, Color.RED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        UserDetailActivity detail = launch(UserDetailActivity.class, new Intent());
        assertShows(detail, "小明爸爸");
        detail.findViewById(R.id.rl_head).performClick();
        Intent pickIntent = nextStarted(detail);
        MultiImageSelectorActivity picker = launch(MultiImageSelectorActivity.class, pickIntent);
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        waitFor("the picture in the picker", () -> grid.getAdapter().getCount() == 2);
        grid.performItemClick(null, 1, 1);
        returnResult(detail, picker);
        Intent cropIntent = nextStarted(detail);
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        assertEquals(png.getAbsolutePath(), cropIntent.getStringExtra(CropImageActivity.EXTRA_IMAGE_PATH));
        CropImageActivity crop = launch(CropImageActivity.class, cropIntent);
        clickText(crop, "确定");
        returnResult(detail, crop);
        waitForToast("修改头像成功");
        assertTrue(me(token).get("avatar").getAsString().contains("/files/avatar/"));
    }

    @Test
    public void genderSignatureAndQrCode() {
        String token = loginAs(PARENT);
        UserDetailActivity detail = launch(UserDetailActivity.class, new Intent());
        assertShows(detail, "陪伴是最好的教育");
        detail.findViewById(R.id.rl_gender).performClick();
        ((android.app.AlertDialog) shownDialog()).getListView().performItemClick(null, 1, 1);
        waitForToast("修改性别成功");
        assertEquals("女", ((TextView) detail.findViewById(R.id.tv_gender)).getText().toString());
        assertEquals("2", me(token).get("gender").getAsString());

        detail.findViewById(R.id.rl_sign).performClick();
        Intent editIntent = nextStarted(detail);
        ChangeNickAndSignatureActivity editor = launch(ChangeNickAndSignatureActivity.class, editIntent);
        assertShows(editor, "8/30");
        ((EditText) editor.findViewById(R.id.et_sign)).setText("天天开心");
        assertShows(editor, "4/30");
        editor.findViewById(R.id.btn_right).performClick();
        returnResult(detail, editor);
        waitForToast("修改个性签名成功");
        assertEquals("天天开心", me(token).get("signature").getAsString());

        detail.findViewById(R.id.rl_qr_code).performClick();
        Intent qr = nextStarted(detail);
        assertEquals(QRCodeInfoActivity.class.getName(), qr.getComponent().getClassName());
        QRCodeInfoActivity card = launch(QRCodeInfoActivity.class, qr);
        assertShows(card, "姓名：王建国");
        assertShows(card, "小明爸爸");
        assertEquals("1", ((QRCodeBean) qr.getSerializableExtra("param")).id);
    }

    @Test
    public void emptyNicknameIsRefusedAndTheServersRefusalIsShown() {
        String token = loginAs(PARENT);
        UserDetailActivity detail = launch(UserDetailActivity.class, new Intent());
        assertShows(detail, "小明爸爸");
        detail.findViewById(R.id.rl_nick).performClick();
        Intent editIntent = nextStarted(detail);
        ChangeNickAndSignatureActivity editor = launch(ChangeNickAndSignatureActivity.class, editIntent);
        editor.findViewById(R.id.iv_clear).performClick();
        editor.findViewById(R.id.btn_right).performClick();
        assertEquals("请输入昵称", lastToast());
        assertTrue(!editor.isFinishing());

        ((EditText) editor.findViewById(R.id.et_name)).setText("一二三四五六七八九十一二三四五六七八九十一");
        editor.findViewById(R.id.btn_right).performClick();
        returnResult(detail, editor);
        waitForToast("昵称长度应为1-20个字符");
        assertEquals("小明爸爸", ((TextView) detail.findViewById(R.id.tv_nick)).getText().toString());
        assertEquals("小明爸爸", me(token).get("nickname").getAsString());
    }
}
