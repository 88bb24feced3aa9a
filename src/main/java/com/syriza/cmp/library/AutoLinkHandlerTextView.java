/*
 * Provides a TextView that, after each setText while an auto-link mask is set, replaces every
 * URLSpan in the text with a subclass. That subclass first offers each click to an optional
 * AutoLinkHandler. If the handler returns true, the click stops there. If no handler is set or it
 * returns false, the normal URLSpan click runs. The handler can be set or replaced at any time,
 * because it is read only when a link is clicked.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class AutoLinkHandlerTextView extends TextView {

    private AutoLinkHandler mAutoLinkHandler;

    public AutoLinkHandlerTextView(Context context) {
        super(context);
    }

    public AutoLinkHandlerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLinkHandlerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        // When the mask is 0 nothing is replaced, so any URLSpans already in the text keep the
        // default click.
        if (this.getAutoLinkMask() == 0) {
            return;
        }

        // super.setText has already applied the auto-link mask, so the link spans exist by the
        // time they are replaced here.
        fixTextView(this);
    }

    // replace the auto-linked spans with spans that go through the link handler
    private void fixTextView (TextView textView) {
        // Only spannable text (SpannableString or Editable) can carry URL spans; any other type
        // has nothing to replace.
        CharSequence text = textView.getText();
        if (!(text instanceof Spannable)) {
            return;
        }
        Spannable strBuilder = (Spannable) text;

        URLSpan[] spans = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);

            // Removing the old span before adding the new one leaves a single link span over the
            // same start and end, carrying the same URL.
            strBuilder.removeSpan(span);
            strBuilder.setSpan(new MyURLSpan(span.getURL()), start, end, 0);
        }
    }

    /**
     * An inner class, so each click can reach this view's handler through handleLinkOnClick.
     */
    private class MyURLSpan extends URLSpan {

        public MyURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            boolean isHandled = handleLinkOnClick(widget, getURL());

            //If the handler did not handle it, use the default behaviour
            if(!isHandled)
            {
                super.onClick(widget);
            }
        }
    }

    public void setAutoLinkHandler(AutoLinkHandler handler)
    {
        mAutoLinkHandler = handler;
    }

    /**
     * Protected so a subclass can change how links are handled. With no handler it returns false,
     * which lets MyURLSpan fall back to the standard URLSpan click.
     */
    protected boolean handleLinkOnClick(View view, String url) {
        if(mAutoLinkHandler != null)
        {
            return mAutoLinkHandler.onLinkClick(view, url);
        }

        return false;
    }

    public interface AutoLinkHandler
    {
        boolean onLinkClick(View view, String url);
    }
}
