/*
 * Declares a single callback that receives the position of a clicked span.
 */
package com.dortaria.backhome.community.spannable;

public interface ISpanClick {
    void onSpanClicked(int position);
}
