package com.dortaria.backhome;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortaria.backhome.bean.QRCodeBean;
import com.dortaria.backhome.common.ImagePagerActivity;
import com.dortaria.backhome.common.web.WebViewActivity;
import com.dortaria.backhome.common.web.WebViewParameter;
import com.dortaria.backhome.util.UploadFileUtil;
import com.dortaria.lib.base.util.ImageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens that every part opens: the QR card, the web page, the image viewer, the one-value editor. */
public class SharedScreensTest extends AppTestSupport {

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void qrCardShowsTheIdAndSharesItsPicture() throws Exception {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        Activity host = host();
        QRCodeInfoActivity.start(host, new QRCodeBean("1", "小明爸爸", "王建国", ""));
        QRCodeInfoActivity card = launch(QRCodeInfoActivity.class, nextStarted(host));
        assertShows(card, "姓名：王建国");
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.iv_qr_code)).getDrawable()).getBitmap();
        assertEquals("1", ImageUtil.parseQRCode(qr).blockingFirst());

        card.findViewById(R.id.iv_share).performClick();
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        sheet.getContentView().findViewById(R.id.tv_share_to_wechat).performClick();
        waitForToast("分享成功");
        card.findViewById(R.id.iv_share).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_share_to_qq).performClick();
        waitForToast("未安装QQ");
    }

    @Test
    public void webPageLoadsShowsItsTitleAndWalksBack() {
        Activity host = host();
        WebViewParameter p = new WebViewParameter();
        p.url = "http://127.0.0.1:" + PORT + "/h5/page/advert";
        p.showWebPageTitle = true;
        p.showProgress = true;
        p.reloadable = true;
        p.canHistoryGoBackOrForward = true;
        WebViewActivity.showActivity(host, p);
        WebViewActivity page = launch(WebViewActivity.class, nextStarted(host));
        waitFor("web view", () -> page.findViewById(R.id.web_view) != null);
        WebView web = page.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(p.url, shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, p.url.replace("advert", "education")));
        assertEquals(p.url.replace("advert", "education"), shadow.getLastLoadedUrl());
        shadow.getWebChromeClient().onReceivedTitle(web, "秋季亲子活动报名");
        assertEquals("秋季亲子活动报名", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

        shadow.setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(!page.isFinishing());
        shadow.setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void imageViewerSwipesSavesAndRecognisesAQrCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File storage = com.dortaria.backhome.update.UpdateTest.externalStorage();
        loginAs(PARENT);
        File picture = new File(app.getCacheDir(), "door.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            ImageUtil.createQRCodeBitmap("sunshine-gate-01", 300, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String qrUrl = UploadFileUtil.uploadImage(picture.getPath()).blockingFirst().getPath();
        String plainUrl = "http://127.0.0.1:" + PORT + "/static/img/post_1a.png";

        Activity host = host();
        ImagePagerActivity.startImagePagerActivity(new ImagePagerActivity.Builder().setContext(host)
                .setImageUrls(new ArrayList<>(Arrays.asList(plainUrl, qrUrl))).setPosition(0)
                .setShowSaveButton(true).setSupportLongClick(true));
        ImagePagerActivity viewer = launch(ImagePagerActivity.class, nextStarted(host));
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        android.view.ViewGroup dots = viewer.findViewById(R.id.guideGroup);
        assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());

        viewer.findViewById(R.id.iv_download).performClick();
        String name = qrUrl.substring(qrUrl.lastIndexOf('/') + 1);
        File saved = new File(storage, "School/" + name);
        waitForToast("图片已保存至" + saved.getParent() + "文件夹");
        assertEquals(picture.length(), saved.length());

        View photo = viewer.findViewById(R.id.image);
        photo.performLongClick();
        waitFor("recognise offered", () -> {
            View recognise = ShadowDialog.getLatestDialog().findViewById(R.id.tv_recognize);
            return recognise.getVisibility() == View.VISIBLE;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_recognize).performClick();
        waitForToast("sunshine-gate-01");
    }

    @Test
    public void oneValueEditorRefusesEmptyLetsTheCallerVetoAndReturnsTheText() {
        Activity host = host();
        SetRemarkActivity.start(host, "修改昵称", "  小明  ", "请输入昵称", null,
                (SetRemarkActivity.OnClickFinishListener) content -> content.length() > 5 ? "昵称太长" : null, 7);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        SetRemarkActivity editor = launch(SetRemarkActivity.class, started);
        EditText input = editor.findViewById(R.id.et_input);
        assertEquals("小明", input.getText().toString());
        assertShows(editor, "保存");

        editor.findViewById(R.id.iv_clear).performClick();
        editor.findViewById(R.id.btn_right).performClick();
        waitForToast("请输入昵称");
        input.setText("小明的爸爸妈妈");
        editor.findViewById(R.id.btn_right).performClick();
        waitForToast("昵称太长");
        input.setText("明明");
        editor.findViewById(R.id.btn_right).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("明明", shadowOf(editor).getResultIntent().getStringExtra("content"));
    }
}
