/*
 * Wraps the activity_diagnostics layout so callers reach its views through typed final fields
 * instead of repeated findViewById calls. Either inflate overload inflates the layout and hands
 * the new root to bind. bind looks up every required child by resource id and builds the object
 * through the private constructor only when all of them are found. A missing child ends bind with
 * a NullPointerException naming that id, so an instance that exists has every field set. getRoot
 * returns the same LinearLayout that bind received.
 */
package ru.minovel.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import ru.minovel.vpn.R;

public final class ActivityDiagnosticsBinding implements ViewBinding {
    /**
     * Typed as LinearLayout so getRoot can return that narrower type; the cast in bind is what
     * enforces it.
     */
    private final LinearLayout rootView;

    /**
     * Like every view field here, final and non-null once bind returns, so callers need no null
     * checks.
     */
    public final MaterialButton copyDiagnosticsButton;

    public final ProgressBar progressBar;

    public final TextView reportText;

    public final TextView reportTitle;

    public final MaterialButton runDiagnosticsButton;

    public final MaterialButton sendDiagnosticsButton;

    public final MaterialButton shareDiagnosticsButton;

    public final TextView statusText;

    public final TextView summaryText;

    public final TextView summaryTitle;

    public final MaterialToolbar toolbar;

    /**
     * Private, so the only way to get an instance is through bind after all lookups succeed.
     */
    private ActivityDiagnosticsBinding(LinearLayout rootView, MaterialButton copyDiagnosticsButton,
            ProgressBar progressBar, TextView reportText, TextView reportTitle,
            MaterialButton runDiagnosticsButton, MaterialButton sendDiagnosticsButton,
            MaterialButton shareDiagnosticsButton, TextView statusText, TextView summaryText,
            TextView summaryTitle, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.copyDiagnosticsButton = copyDiagnosticsButton;
        this.progressBar = progressBar;
        this.reportText = reportText;
        this.reportTitle = reportTitle;
        this.runDiagnosticsButton = runDiagnosticsButton;
        this.sendDiagnosticsButton = sendDiagnosticsButton;
        this.shareDiagnosticsButton = shareDiagnosticsButton;
        this.statusText = statusText;
        this.summaryText = summaryText;
        this.summaryTitle = summaryTitle;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root is left detached and gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater always gets false here, so parent only supplies layout params for the root;
        // attaching is done separately below.
        View root = inflater.inflate(R.layout.activity_diagnostics, parent, false);
        // When attachToParent is true, parent must be non-null, or this addView call throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityDiagnosticsBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds its resource id for the error message.
        int id;
        // Lookups run in this fixed order and the first miss breaks out of the block. For example,
        // if summaryText is absent, the first eight lookups succeed, id is left at
        // R.id.summaryText, summaryTitle and toolbar are never searched, and the error names
        // summaryText.
        missingId: {
            id = R.id.copyDiagnosticsButton;
            MaterialButton copyDiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
            if (copyDiagnosticsButton == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = R.id.reportText;
            TextView reportText = ViewBindings.findChildViewById(rootView, id);
            if (reportText == null) {
                break missingId;
            }

            id = R.id.reportTitle;
            TextView reportTitle = ViewBindings.findChildViewById(rootView, id);
            if (reportTitle == null) {
                break missingId;
            }

            id = R.id.runDiagnosticsButton;
            MaterialButton runDiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
            if (runDiagnosticsButton == null) {
                break missingId;
            }

            id = R.id.sendDiagnosticsButton;
            MaterialButton sendDiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
            if (sendDiagnosticsButton == null) {
                break missingId;
            }

            id = R.id.shareDiagnosticsButton;
            MaterialButton shareDiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
            if (shareDiagnosticsButton == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.summaryText;
            TextView summaryText = ViewBindings.findChildViewById(rootView, id);
            if (summaryText == null) {
                break missingId;
            }

            id = R.id.summaryTitle;
            TextView summaryTitle = ViewBindings.findChildViewById(rootView, id);
            if (summaryTitle == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only when all eleven lookups succeeded; the cast still throws
            // ClassCastException if the layout root is not a LinearLayout.
            return new ActivityDiagnosticsBinding((LinearLayout) rootView, copyDiagnosticsButton,
                    progressBar, reportText, reportTitle, runDiagnosticsButton, sendDiagnosticsButton,
                    shareDiagnosticsButton, statusText, summaryText, summaryTitle, toolbar);
        }
        // Reached only through a break. getResourceName turns the numeric id into a name of the
        // form package:id/summaryText for the message, and throws Resources.NotFoundException if
        // rootView's resources do not know the id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
