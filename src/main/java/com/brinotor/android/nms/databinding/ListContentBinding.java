/*
 * Binds the list_content layout, whose root is itself the only bound view: a ListView. getRoot()
 * and the list field return the same object, and bind performs no id lookups at all.
 */
package com.brinotor.android.nms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.brinotor.android.nms.R;

public final class ListContentBinding implements ViewBinding {
    @NonNull
    private final ListView rootView;

    @NonNull
    public final ListView list;

    private ListContentBinding(@NonNull ListView rootView, @NonNull ListView list) {
        this.rootView = rootView;
        this.list = list;
    }

    @Override
    @NonNull
    public ListView getRoot() {
        return rootView;
    }

    @NonNull
    public static ListContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false returns the ListView itself rather than parent, so the cast in bind applies to the
        // right view.
        View root = inflater.inflate(R.layout.list_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ListContentBinding bind(@NonNull View rootView) {
        // Casting null would succeed, so without this check bind would quietly build a binding
        // whose fields are null.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a ListView throws ClassCastException here.
        ListView list = (ListView) rootView;

        return new ListContentBinding((ListView) rootView, list);
    }
}
