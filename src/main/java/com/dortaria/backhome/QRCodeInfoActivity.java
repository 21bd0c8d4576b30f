/*
 * Shows a QR code built from the passed bean's id, with its avatar, nickname and name, and lets
 * the user share that QR image to QQ, WeChat, Moments or Weibo. start packs the bean under
 * "param", and onCreate reads and checks it. initViews, bindListeners and bindData then run in
 * that order, because binding needs the views found first. The share button opens a popup whose
 * buttons report back to this activity's onClick, and each share target sends qrBitmap and then
 * dismisses the popup.
 */
package com.dortaria.backhome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.bean.QRCodeBean;
import com.dortaria.backhome.common.imageloader.ImageLoader;
import com.dortaria.backhome.util.LayoutTitleViewHelper;
import com.dortaria.backhome.util.ShareUtil;
import com.dortaria.backhome.widget.CommonPopupWindow;
import com.dortaria.lib.base.util.DensityUtil;
import com.dortaria.lib.base.util.ImageUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class QRCodeInfoActivity extends BaseAppActivity
{
    private ImageView headView;
    private ImageView qrCodeView;
    private TextView nickView;
    private TextView nameView;
    private View shareView;

    private QRCodeBean qrCodeBean;
    private CommonPopupWindow popupWindow;
    private Bitmap qrBitmap;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_qrcode_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read under the same "param" key that start writes.
        qrCodeBean = (QRCodeBean) getIntent().getSerializableExtra("param");
        // Checked before super.onCreate, so a missing bean or id fails at once with a
        // NullPointerException rather than later in bindData, where id.toString() is called.
        if(qrCodeBean == null || qrCodeBean.id ==null)
        {
            throw new NullPointerException("param qrCodeBean cannot be null");
        }
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
        bindData();
    }

    private void initViews() {
        LayoutTitleViewHelper.handleSimpleTitleView(this,getString(R.string.common_str_qr_code));
        shareView = findViewById(R.id.iv_share);
        headView = (ImageView) findViewById(R.id.iv_head);
        qrCodeView = (ImageView) findViewById(R.id.iv_qr_code);
        nickView = (TextView) findViewById(R.id.tv_nick);
        nameView = (TextView) findViewById(R.id.tv_name);
    }

    private void bindListeners() {
        shareView.setOnClickListener(this);
    }

    private void bindData() {
        ImageLoader.loadImageCircle(headView,qrCodeBean.avatar);
        nickView.setText(qrCodeBean.nickName);
        nameView.setText(TextUtils.concat("姓名：",qrCodeBean.name));
        // One square side of 195 dp, converted to pixels for the screen density and used for both
        // width and height; at density 3, for example, it is 585 px.
        int size = DensityUtil.dp2px(this,195f);
        qrCodeView.setImageBitmap(ImageUtil.createQRCodeBitmap(qrCodeBean.id.toString(),size,size));
        // Kept in a field because the share cases in onClick send this bitmap.
        qrBitmap =ImageUtil.createQRCodeBitmap(qrCodeBean.id.toString(),size,size);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.iv_share:
                // Passing this as the listener routes the popup's share buttons back to this
                // onClick. The existing popup is handed in and the returned one stored, so the
                // later cases can dismiss it.
                popupWindow = com.dortaria.backhome.community.util.ShareUtil.createSharePopup(this,popupWindow,this);
                break;
            case R.id.tv_share_to_qq:
                ShareUtil.sharePictureBitmap(this, SHARE_MEDIA.QQ,qrBitmap);
                popupWindow.dismiss();
                break;
            case R.id.tv_share_to_wechat:
                ShareUtil.sharePictureBitmap(this, SHARE_MEDIA.WEIXIN,qrBitmap);
                popupWindow.dismiss();
                break;
            case R.id.tv_share_to_moments:
                ShareUtil.sharePictureBitmap(this, SHARE_MEDIA.WEIXIN_CIRCLE,qrBitmap);
                popupWindow.dismiss();
                break;
            case R.id.tv_share_to_weibo:
                ShareUtil.sharePictureBitmap(this, SHARE_MEDIA.SINA,qrBitmap);
                popupWindow.dismiss();
                break;
            case R.id.btn_share_cancel:
                popupWindow.dismiss();
                break;
            default:
                // Other ids, such as the title bar's, go to the base class handler.
                super.onClick(v);
                break;

        }

    }

    public static void start(Context context, @NonNull QRCodeBean qrCodeBean)
    {
        Intent intent = new Intent(context,QRCodeInfoActivity.class);
        intent.putExtra("param",qrCodeBean);
        context.startActivity(intent);
    }
}
