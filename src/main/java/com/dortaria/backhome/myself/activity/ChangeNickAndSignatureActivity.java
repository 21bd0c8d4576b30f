/*
 * Edits either the nickname or the signature on one screen, chosen by the "type" extra, and
 * returns the new text to the caller with RESULT_OK. start() launches it for a result with the
 * type and current content. onCreate checks the type before anything else, then initViews hides
 * the editor not in use and bindListeners routes clicks, text changes and editor actions back to
 * this activity. The save button returns the edited text; an empty value only shows a hint and
 * keeps the screen open.
 */
package com.dortaria.backhome.myself.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortaria.backhome.BaseAppActivity;
import com.dortaria.backhome.R;
import com.dortaria.backhome.util.LayoutTitleViewHelper;

/**
 * @desc 修改昵称和签名页面
 */
public class ChangeNickAndSignatureActivity extends BaseAppActivity implements TextWatcher, TextView.OnEditorActionListener {
    /**
     * Lets lint flag any int other than TYPE_NICK or TYPE_SIGNATURE passed where a ContentType is
     * expected, such as the type argument of start().
     */
    @IntDef({TYPE_NICK, TYPE_SIGNATURE})
    @interface ContentType {
    }

    public static final int TYPE_NICK = 0;
    public static final int TYPE_SIGNATURE = 1;
    private @ContentType
    int type;
    private String content;

    private EditText signEditText;
    private TextView countText;
    private ImageView clearButton;
    private Button saveButton;

    private EditText nickEditText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_nick_and_signature;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra reads as -1 and is rejected below; the check runs before super.onCreate,
        // so a bad launch throws before the screen is set up.
        type = getIntent().getIntExtra("type", -1); // 0:昵称，1:签名
        if (type != TYPE_NICK && type != TYPE_SIGNATURE) {
            throw new IllegalArgumentException("type must be TYPE_NICK or TYPE_SIGNATURE");
        }
        // May be null when the caller passed none; the counter below treats null as length 0.
        content = getIntent().getStringExtra("content");
        super.onCreate(savedInstanceState);
        initViews();
        bindListeners();
    }

    @SuppressLint("SetTextI18n")
    private void initViews() {
        String title = "";
        if (type == TYPE_NICK) {
            title = getString(R.string.user_nick);
        } else if (type == TYPE_SIGNATURE) {
            title = getString(R.string.user_signature);
        }
        LayoutTitleViewHelper.handleSimpleTitleView(this, title);
        saveButton = findViewById(R.id.btn_right);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.common_str_save);
        saveButton.setTextColor(ContextCompat.getColor(this, R.color.c_FF0628));

        View nickLayout = findViewById(R.id.ll_nickname);
        nickEditText = findViewById(R.id.et_name);
        clearButton = findViewById(R.id.iv_clear);

        signEditText = findViewById(R.id.et_sign);
        countText = findViewById(R.id.tv_count);

        // Both editors are in the layout, and only the one for this type stays visible; the
        // nickname block holds the clear icon.
        if (type == TYPE_NICK) {
            signEditText.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        } else {
            nickLayout.setVisibility(View.GONE);
            countText.setText("0/30");
        }
        // Listeners are bound only after this, so setting the initial text fires no watcher: the
        // clear icon keeps its layout visibility until the first edit.
        nickEditText.setText(content);
        signEditText.setText(content);
        // The counter starts at the initial content's length, e.g. a 12-character signature shows
        // "12/30"; the 30 is display text only.
        countText.setText(TextUtils.concat(String.valueOf(content == null ? 0 : content.length()), "/30"));
    }

    private void bindListeners() {
        saveButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        nickEditText.addTextChangedListener(this);
        signEditText.addTextChangedListener(this);
        nickEditText.setOnEditorActionListener(this);
        signEditText.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_right) {
            // An empty field shows the type's hint and returns before finish(), so the user stays
            // on the screen.
            String returnContent = null ; //返回的内容
            //获取内容
            if (type == TYPE_NICK){
                returnContent = nickEditText.getText().toString();
                if (TextUtils.isEmpty(returnContent)){
                    showShortToast(R.string.user_nick_hint);
                    return;
                }
            }else if (type == TYPE_SIGNATURE){
                returnContent = signEditText.getText().toString();
                if (TextUtils.isEmpty(returnContent)){
                    showShortToast(R.string.user_signature_hint);
                    return;
                }
            }
            // Reaching here means the text is non-empty; the caller reads it from the "content"
            // extra.
            if (!TextUtils.isEmpty(returnContent)){
                Intent data = new Intent();
                data.putExtra("content", returnContent);
                setResult(RESULT_OK, data);
            }
            finish();
        } else if (id == R.id.iv_clear) {
            // Only the nickname editor is cleared; the resulting text change runs onTextChanged,
            // which hides the clear icon again.
            nickEditText.setText("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // For a nickname the clear icon follows whether the field is empty; for a signature the
        // counter follows the length, e.g. 5 characters shows "5/30".
        if (type == TYPE_NICK) {
            if (TextUtils.isEmpty(s)) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        } else if (type == TYPE_SIGNATURE) {
            int length = s.toString().length();
            countText.setText(TextUtils.concat(String.valueOf(length), "/30"));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes editor actions that carry an Enter key event; IME actions without a KeyEvent
        // (event null) return false and keep their default handling.
        return (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Uses the same "type" and "content" extra keys that onCreate reads; the edited text comes
     * back to the caller's onActivityResult under requestCode.
     */
    public static void start(Activity activity, @ContentType int type, String content, int requestCode) {
        Intent intent = new Intent(activity, ChangeNickAndSignatureActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("content", content);
        activity.startActivityForResult(intent, requestCode);
    }
}
