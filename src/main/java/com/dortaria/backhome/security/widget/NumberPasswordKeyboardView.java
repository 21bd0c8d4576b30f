/*
 * A number pad built on the platform KeyboardView from the key_number_password XML layout; it
 * reports digit presses and delete presses to an OnKeyPressListener. XML attributes set the
 * backgrounds of the delete key and the KEYCODE_EMPTY keys and the delete icon. Further flags
 * choose whether the digit keys are shuffled and whether presses click or vibrate. onDraw paints
 * over those two kinds of key after the base drawing. onKey turns a pressed key's code into the
 * character it passes on.
 */
package com.dortaria.backhome.security.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Vibrator;
import android.util.AttributeSet;

import com.dortaria.backhome.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NumberPasswordKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener {
    private static final int BG_COLOR = Color.parseColor("#D2D7DA");
    private int deleteButtonBackgroundColor;
    private int whiteSpaceBackgroundColor;
    private Drawable deleteDrawable;
    private OnKeyPressListener onKeyPressListener;
    /**
     * Keys whose first code equals this value get the whitespace background, play no click sound
     * and send nothing to the listener.
     */
    private int KEYCODE_EMPTY = -10;
    /**
     * Arrays.asList gives a fixed-size list that Collections.shuffle can reorder in place;
     * setRandomKeyboard hands these characters out to the digit keys in order.
     */
    private List<Character> keyLabels = Arrays.asList('0', '1', '2', '3', '4', '5', '6', '7', '8', '9');

    private AudioManager audioManager;
    private Vibrator vibrator;

    public NumberPasswordKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NumberPasswordKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * The TypedArray is recycled before the keyboard is built. Audio and vibrator services are
     * fetched only when their flags are true, so a null audioManager or vibrator later means that
     * feature is off.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPasswordKeyboardView);
        whiteSpaceBackgroundColor = typedArray.getColor(R.styleable.NumberPasswordKeyboardView_npkWhiteSpaceBackgroundColor, BG_COLOR);
        deleteButtonBackgroundColor = typedArray.getColor(R.styleable.NumberPasswordKeyboardView_npkDeleteBackgroundColor, BG_COLOR);
        deleteDrawable = typedArray.getDrawable(R.styleable.NumberPasswordKeyboardView_npkDeleteDrawable);
        boolean randomKeyboard = typedArray.getBoolean(R.styleable.NumberPasswordKeyboardView_npkRandomKeys, false);
        boolean enableSound = typedArray.getBoolean(R.styleable.NumberPasswordKeyboardView_npkSoundEnabled, false);
        boolean enableVibrate = typedArray.getBoolean(R.styleable.NumberPasswordKeyboardView_npkVibrateEnabled, false);
        typedArray.recycle();

        setKeyboard(new Keyboard(context, R.xml.key_number_password));
        setEnabled(true);
        setPreviewEnabled(false);
        setOnKeyboardActionListener(this);
        // Shuffling comes after setKeyboard because setRandomKeyboard works on getKeyboard().
        if (randomKeyboard) {
            setRandomKeyboard();
        }
        if (enableSound) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (enableVibrate) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs after super.onDraw so the colour fills cover the default key backgrounds; for the
        // delete key the icon is then drawn on top of its fill.
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (Keyboard.Key key : keys) {
            if (key.codes[0] == KEYCODE_EMPTY) {
                drawKeyBackground(key, canvas, whiteSpaceBackgroundColor);
            } else if (key.codes[0] == Keyboard.KEYCODE_DELETE) {
                drawKeyBackground(key, canvas, deleteButtonBackgroundColor);
                drawDeleteKey(key, canvas);
            }
        }
    }

    private void drawKeyBackground(Keyboard.Key key, Canvas canvas, int color) {
        ColorDrawable colorDrawable = new ColorDrawable(color);
        // The key's x, y, width and height give its rectangle on this view's canvas.
        final Rect bounds = new Rect(key.x, key.y, key.x + key.width, key.y + key.height);
        colorDrawable.setBounds(bounds);
        colorDrawable.draw(canvas);
    }

    private void drawDeleteKey(Keyboard.Key key, Canvas canvas) {
        if (deleteDrawable == null) return;

        int drawableWidth = deleteDrawable.getIntrinsicWidth();
        int drawableHeight = deleteDrawable.getIntrinsicHeight();
        // If the icon's intrinsic size reaches or exceeds the key in either dimension, both sides
        // are divided by the larger ratio, keeping the aspect. Example: a 160x40 icon on an 80x80
        // key gives ratios 2.0 and 0.5, so scale 2 and an 80x20 icon.
        if (drawableWidth >= key.width || drawableHeight >= key.height) {
            // 需要对drawable进行等比缩放
            float widthScale = drawableWidth * 1.0f / key.width;
            float heightScale = drawableHeight * 1.0f / key.height;
            float scale = widthScale > heightScale ? widthScale : heightScale;
            drawableWidth /= scale;
            drawableHeight /= scale;
        }
        // These offsets centre the icon; in the example above they are 0 and (80 - 20) / 2 = 30.
        // Integer division drops an odd leftover pixel.
        int horizontalOffset = (key.width - drawableWidth) / 2;
        int verticalOffset = (key.height - drawableHeight) / 2;
        final Rect bounds = new Rect(key.x + horizontalOffset, key.y + verticalOffset, key.x + horizontalOffset + drawableWidth, key.y + verticalOffset + drawableHeight);
        deleteDrawable.setBounds(bounds);
        deleteDrawable.draw(canvas);
    }

    public void setOnKeyPressListener(OnKeyPressListener onKeyPressListener) {
        this.onKeyPressListener = onKeyPressListener;
    }

    @Override
    public void onPress(int i) {}

    @Override
    public void onRelease(int i) {}

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // When enabled, the 60 ms vibration fires for every key, empty keys included, while
        // playClickSoundEffect skips empty keys.
        if (audioManager != null) {
            playClickSoundEffect(primaryCode);
        }
        if (vibrator != null) {
            vibrator.vibrate(60);
        }

        // 这里只处理了删除键和数字键盘点击，系统方向键等并未做处理
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            if (onKeyPressListener != null) {
                onKeyPressListener.onDelete();
            }
        } else if (primaryCode == KEYCODE_EMPTY) {
            // 点击的空白键，不需要处理
        } else {
            // Any other code is cast to a char and sent as a one-character string, so a code of 49
            // reaches the listener as "1".
            if (onKeyPressListener != null) {
                onKeyPressListener.onKeyPress(Character.toString((char) primaryCode));
            }
        }
    }

    @Override
    public void onText(CharSequence charSequence) {}

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeUp() {
    }

    /**
     * Each key that is neither empty nor delete takes the next shuffled character as both label
     * and code, so onKey's char cast still yields the digit shown. index walks keyLabels, so the
     * layout must hold at most ten such keys.
     */
    private void setRandomKeyboard() {
        Keyboard keyboard = getKeyboard();
        List<Keyboard.Key> keys = keyboard.getKeys();
        Collections.shuffle(keyLabels);
        int index = 0;
        for (Keyboard.Key key : keys) {
            if (key.codes[0] == KEYCODE_EMPTY || key.codes[0] == Keyboard.KEYCODE_DELETE) {
                continue;
            } else {
                key.label = keyLabels.get(index).toString();
                key.codes[0] = keyLabels.get(index);
                index++;
            }
        }
        // Setting the modified keyboard again makes the view pick up the new labels.
        setKeyboard(keyboard);
    }

    public void showKeyboard() {
        if (getVisibility() != VISIBLE)
            setVisibility(VISIBLE);
    }

    public void hideKeyboard() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        }
    }

    /**
     * Returns the position in getKeys() of the first key whose first code matches, or -1 if none
     * does.
     */
    private int getKeyPosition(int keycode) {
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        int position = 0;
        for (Keyboard.Key key : keys) {
            if (key.codes[0] == keycode) {
                return position;
            }
            position++;
        }
        return -1;
    }

    private void playClickSoundEffect(int keycode) {
        if (keycode == KEYCODE_EMPTY)
            return;
        // Delete gets the delete click effect; every other non-empty key gets the standard one.
        if (keycode == Keyboard.KEYCODE_DELETE) {
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
        } else {
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    /**
     * Receives digit text through onKeyPress and delete presses through onDelete; empty keys send
     * neither.
     */
    public interface OnKeyPressListener {
        void onKeyPress(String inputKey);

        void onDelete();
    }
}
