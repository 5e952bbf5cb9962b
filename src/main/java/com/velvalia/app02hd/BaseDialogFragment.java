package com.velvalia.app02hd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.i;
import androidx.fragment.app.n;

import java.util.Objects;

/**
 * Base dialog with a title, a content area and two buttons. Subclasses supply the content layout
 * through getLayoutResId.
 */
public abstract class BaseDialogFragment extends androidx.fragment.app.c_2 {
    protected LayoutInflater layoutInflater;
    protected String title;
    protected String negativeText;
    protected String positiveText;
    protected View dialogView;
    protected View contentView;
    protected OnDialogButtonClickListener negativeListener;
    protected OnDialogButtonClickListener positiveListener;

    @Override
    public Dialog G1(Bundle savedInstanceState) {
        final Activity act = Objects.requireNonNull(k());

        // layoutInflater is assigned only in j0(), which must have run before this point.
        dialogView = layoutInflater.inflate(getBaseLayoutId(), null);

        // header area
        TextView textView = dialogView.findViewById(jp.co.optex.optexvision.R.id.tvTitle);
        // An empty or null title hides the header entirely.
        bindText(textView, title);

        // bottom buttons
        Button button = dialogView.findViewById(jp.co.optex.optexvision.R.id.btnNegative);
        bindText(button, negativeText);
        // With no listener set, the click falls back to C1().
        button.setOnClickListener(v -> {
            if (negativeListener != null) {
                negativeListener.onClick(this, v);
            } else {
                C1();
            }
        });

        button = dialogView.findViewById(jp.co.optex.optexvision.R.id.btnPositive);
        bindText(button, positiveText);
        button.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onClick(this, v);
            } else {
                C1();
            }
        });

        // Subclasses read contentView after calling super, so it must be set here.
        contentView = layoutInflater.inflate(getLayoutResId(), null);
        final ViewGroup layoutContent = dialogView.findViewById(jp.co.optex.optexvision.R.id.layoutContent);
        layoutContent.addView(contentView);

        androidx.appcompat.app.b_2 bsd = new androidx.appcompat.app.b_2(act) {
            @Override
            public void cancel() {
                hideKeyboardFromFocus();
                super.cancel();
            }
        };
        bsd.g(dialogView);

        return bsd;
    }

    @Override
    public void I0(View view, Bundle savedInstanceState) {
        super.I0(view, savedInstanceState);
    }

    @Override
    public void K1(i manager, String tag) {
        // If the normal path throws IllegalStateException, fall back to a transaction from
        // manager.a() with this fragment and tag.
        try {
            super.K1(manager, tag);
        } catch (IllegalStateException ex) {
            n transaction = manager.a();

            transaction.b(this, tag);
            transaction.f();
        }
    }

    abstract protected int getLayoutResId();

    protected int getBaseLayoutId() {
        return jp.co.optex.optexvision.R.layout.dialog_base;
    }

    protected void hideKeyboardFromFocus() {
        if (E1() == null) return;

        hideKeyboard(E1().getCurrentFocus());
    }

    protected void hideKeyboard(View view) {
        if (k() == null || view == null) return;

        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(k()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Must be called before the dialog is built, because the text and listener are read only
     * there.
     */
    public void setNegativeButton(String text, OnDialogButtonClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
    }

    public void setPositiveButton(String text, OnDialogButtonClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
    }

    /**
     * toggleSoftInput flips the state, so calling this while the keyboard is showing hides it.
     */
    protected void showKeyboard() {
        if (k() == null) return;

        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(k()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Null or empty text hides the view instead of leaving it blank.
     */
    protected void bindText(TextView view, String text) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void d0(Bundle savedInstanceState) {
        super.d0(savedInstanceState);

        Dialog dialog = E1();
        if (dialog != null) {
            // The dialog adopts the flag returned by F1(), when a dialog exists.
            dialog.setCanceledOnTouchOutside(F1());
        }
    }

    @Override
    public void j0(Bundle savedInstanceState) {
        super.j0(savedInstanceState);

        layoutInflater = LayoutInflater.from(Objects.requireNonNull(k()));
    }

    @Override
    public View n0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getBaseLayoutId(), container, false);
    }

    public interface OnDialogButtonClickListener {
        void onClick(BaseDialogFragment dialog, View view);
    }
}
