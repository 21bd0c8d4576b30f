package com.dortaria.backhome.community.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import timber.log.Timber;

/**
 * LinearLayoutManager that swallows the IndexOutOfBoundsException RecyclerView throws
 * ("Inconsistency detected") when the data changes without a matching notify call.
 */
public class IgnoreExceptionLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "IgnoreExceptionLLM";

    public IgnoreExceptionLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Timber.tag(TAG).e(e);
        }
    }
}
