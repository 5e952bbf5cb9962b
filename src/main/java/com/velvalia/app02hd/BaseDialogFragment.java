/*
 * Abstract dialog fragment that builds a shared frame with a title, negative and positive buttons
 * and a content area, and each subclass inflates its own layout into that area through
 * getLayoutResId. Callers set the title, button text and listeners before showing the dialog.
 * onCreate takes an inflater from the activity. onCreateDialog then inflates the frame, binds the
 * texts, wires the buttons and wraps the frame in an AlertDialog whose cancel hides the keyboard
 * first. Subclasses override onCreateDialog, call super, and then look up their views in
 * contentView.
 */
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

public abstract class BaseDialogFragment extends DialogFragment {
    protected LayoutInflater layoutInflater;
    protected String title;
    protected String negativeText;
    protected String positiveText;
    /**
     * Root of the frame inflated in onCreateDialog, holding the title, button and content
     * container views.
     */
    protected View dialogView;
    /**
     * The subclass layout, attached inside the frame's content container. Subclasses find their
     * own views here once super.onCreateDialog has returned.
     */
    protected View contentView;
    protected OnDialogButtonClickListener negativeListener;
    protected OnDialogButtonClickListener positiveListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity act = Objects.requireNonNull(getActivity());

        // layoutInflater is assigned only in onCreate(), which must have run before this point.
        dialogView = layoutInflater.inflate(getBaseLayoutId(), null);

        // header area
        TextView textView = dialogView.findViewById(jp.co.optex.optexvision.R.id.tvTitle);
        // A null or empty title hides the header view completely instead of leaving a blank line.
        bindText(textView, title);

        // bottom buttons
        Button button = dialogView.findViewById(jp.co.optex.optexvision.R.id.btnNegative);
        bindText(button, negativeText);
        // With no listener set, the click falls back to dismiss().
        button.setOnClickListener(v -> {
            if (negativeListener != null) {
                negativeListener.onClick(this, v);
            } else {
                dismiss();
            }
        });

        button = dialogView.findViewById(jp.co.optex.optexvision.R.id.btnPositive);
        bindText(button, positiveText);
        button.setOnClickListener(v -> {
            if (positiveListener != null) {
                positiveListener.onClick(this, v);
            } else {
                dismiss();
            }
        });

        // Inflated with no parent and then attached to the content container, so the root of the
        // subclass layout gets the container's default layout params.
        contentView = layoutInflater.inflate(getLayoutResId(), null);
        final ViewGroup layoutContent = dialogView.findViewById(jp.co.optex.optexvision.R.id.layoutContent);
        layoutContent.addView(contentView);

        // Cancelling the dialog by back press or by touching outside goes through cancel(), so the
        // soft keyboard is hidden before the dialog closes. Dismissal through dismiss() does not
        // pass through this override.
        AlertDialog bsd = new AlertDialog(act) {
            @Override
            public void cancel() {
                hideKeyboardFromFocus();
                super.cancel();
            }
        };
        bsd.setView(dialogView);

        return bsd;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If the normal path throws IllegalStateException, fall back to a transaction from
        // manager.beginTransaction() with this fragment and tag.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException ex) {
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.add(this, tag);
            transaction.commit();
        }
    }

    abstract protected int getLayoutResId();

    /**
     * A subclass may return a different frame layout, but that layout must still contain the
     * title, button and content ids that onCreateDialog looks up.
     */
    protected int getBaseLayoutId() {
        return jp.co.optex.optexvision.R.layout.dialog_base;
    }

    protected void hideKeyboardFromFocus() {
        // Returns without doing anything when no dialog exists yet, for example before
        // onCreateDialog has run.
        if (getDialog() == null) return;

        hideKeyboard(getDialog().getCurrentFocus());
    }

    protected void hideKeyboard(View view) {
        // Does nothing when there is no attached activity or no view whose window token can be
        // used.
        if (getActivity() == null || view == null) return;

        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The text is read only when onCreateDialog runs, so it must be set before the dialog is
     * shown. The listener field is read on each click, so replacing the listener later still takes
     * effect.
     */
    public void setNegativeButton(String text, OnDialogButtonClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
    }

    public void setPositiveButton(String text, OnDialogButtonClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
    }

    protected void showKeyboard() {
        if (getActivity() == null) return;

        InputMethodManager imm = (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Null and empty text both set the view to GONE, so it takes no space instead of showing blank
     * text.
     */
    protected void bindText(TextView view, String text) {
        if (!TextUtils.isEmpty(text)) {
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog adopts the flag returned by isCancelable(), when a dialog exists.
            dialog.setCanceledOnTouchOutside(isCancelable());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the activity as the inflater's context, so inflated views pick up the activity's
        // theme. requireNonNull throws if the fragment is not attached to an activity here.
        layoutInflater = LayoutInflater.from(Objects.requireNonNull(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a second, unbound copy of the base layout, separate from the dialogView built in
        // onCreateDialog.
        return inflater.inflate(getBaseLayoutId(), container, false);
    }

    public interface OnDialogButtonClickListener {
        /**
         * The fragment itself is passed in, so a handler can read its state or dismiss it.
         */
        void onClick(BaseDialogFragment dialog, View view);
    }
}
