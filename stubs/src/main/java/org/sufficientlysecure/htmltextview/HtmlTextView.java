/*
 * Stand-in for the HtmlTextView view of the html-textview library, which no package registry
 * serves: a TextView that shows HTML text through android.text.Html.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtmlTextView extends TextView {

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the HTML as styled text; null html throws NullPointerException.
     */
    public void setHtmlFromString(String html) {
        if (html == null) {
            throw new NullPointerException("html is null");
        }
        setText(Html.fromHtml(html));
    }
}
