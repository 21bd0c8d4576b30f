/*
 * Turns plain text into a SpannableStringBuilder whose web addresses and mobile phone numbers are
 * clickable. One static method scans the same text twice, once with a URL pattern and once with a
 * phone pattern. It attaches a SpannableClickable over each match. The spans capture the matched
 * string and only fire an Intent when the user taps them.
 */
package com.dortaria.backhome.community.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.dortaria.backhome.community.spannable.SpannableClickable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtil {
    /**
     * Null or empty text yields a new empty builder, so callers never get null. Otherwise the
     * builder holds the full text, with a span added for each match found before any exception; an
     * exception is printed and the builder is returned with whatever spans were set.
     */
    public static SpannableStringBuilder linkify(final String text) {
        SpannableStringBuilder builder = null;
        if (!TextUtils.isEmpty(text)) {
            builder = new SpannableStringBuilder(text);
            try {
                // Matches a scheme of http, https, ftp or svn, then "://", then one or more word
                // runs each ending in a separator. An optional "?" and key=value pairs joined by
                // "&" may follow.
                Pattern pattern = Pattern.compile("(http|https|ftp|svn)://([a-zA-Z0-9_%-]+[/?.?:])+[a-zA-Z0-9_%-]*\\??([a-zA-Z0-9_%-]*=[a-zA-Z0-9_%-]*&?)*");
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    final String url = matcher.group();
                    if (!TextUtils.isEmpty(url)) {
                        ClickableSpan clickableSpan = new SpannableClickable() {

                            @Override
                            public void onClick(View widget) {
                                //访问超链接
                                Uri uri = Uri.parse(url);
                                Context context = widget.getContext();
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                // Tells the browser which app the link came from, so it can reuse
                                // a window opened for this app.
                                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                                context.startActivity(intent);
                            }

                        };
                        // Match offsets come from the original string, which the builder copied
                        // unchanged, so they index the same characters.
                        builder.setSpan(clickableSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Matches 11 digits: a leading 1, a second digit of 3, 4, 5, 7 or 8, then nine
                // more digits, for example 13812345678.
                Pattern pattern1 = Pattern.compile("[1][34578][0-9]{9}");
                Matcher matcher1 = pattern1.matcher(text);
                while (matcher1.find()) {
                    final String phone = matcher1.group();
                    if (!TextUtils.isEmpty(phone)) {
                        ClickableSpan clickableSpan = new SpannableClickable() {

                            @Override
                            public void onClick(View widget) {
                                //拨打电话
                                Context context = widget.getContext();
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                // Needed because startActivity is called on the view's context,
                                // which may not be an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }

                        };
                        builder.setSpan(clickableSpan, matcher1.start(), matcher1.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            } catch (Exception e) {
                // Exceptions here are only logged and swallowed, so linkify itself never throws to
                // the caller.
                e.printStackTrace();
            }
        } else {
            builder = new SpannableStringBuilder();
        }
        return builder;
    }
}
