// Small working replacement for the SeeMoreTextView library: a TextView that cuts long content
// to a number of characters followed by a coloured "see more" label, and toggles between the
// cut and the full text (ending with the "see less" label) when tapped.
package com.abdulhakeem.seemoretextview;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class SeeMoreTextView extends TextView {
    private String content = "";
    private String moreText = "";
    private String lessText = "";
    private int labelColor;
    private int maxLength = 250;
    private boolean expanded;

    public SeeMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            expanded = !expanded;
            show();
        });
        setClickable(false);
    }

    public void setSeeMoreText(String seeMore, String seeLess) {
        moreText = seeMore;
        lessText = seeLess;
    }

    public void setSeeMoreTextColor(int colorRes) {
        labelColor = getContext().getColor(colorRes);
    }

    public void setTextMaxLength(int length) {
        maxLength = length;
    }

    public void setContent(String text) {
        content = text == null ? "" : text;
        expanded = false;
        show();
    }

    private void show() {
        boolean cut = content.length() > maxLength;
        setClickable(cut);
        if (!cut) {
            setText(content);
            return;
        }
        String body = expanded ? content + " " : content.substring(0, maxLength) + "... ";
        SpannableString text = new SpannableString(body + (expanded ? lessText : moreText));
        if (labelColor != 0) {
            text.setSpan(new ForegroundColorSpan(labelColor), body.length(), text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
