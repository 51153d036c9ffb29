/*
 * An EditText that shows a clear icon at its right end while it holds text, and empties itself
 * when that icon is tapped. A TextWatcher sets or removes the right compound drawable after each
 * change. onTouchEvent then clears the text only for a release inside the icon's width, measured
 * in from the right padding.
 */
package com.chinaums.mposplugin.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：有内容时右侧显示清除图标，点击图标清空内容
 */
public class ClearEditText extends EditText {
    private final Drawable clearIcon;

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Loaded once and reused for every show and hide.
        clearIcon = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Index 2 of the compound drawables is the right one. Setting it to null hides the
                // icon, and onTouchEvent checks for that null.
                setCompoundDrawablesWithIntrinsicBounds(null, null, s.length() > 0 ? clearIcon : null, null);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP is handled, and only while the icon is shown. For example, with width
        // 400, right padding 10 and an icon 48 wide, any x of 342 or more clears.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            // setText fires afterTextChanged, which removes the icon again. Returning true keeps
            // this release from reaching the base EditText.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
