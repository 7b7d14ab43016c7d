/*
 * Binds the activity_module_web layout to typed final fields so callers never look its views up by
 * hand. inflate inflates the layout and passes the root to bind. bind finds each required child by
 * id in a fixed order. It either returns a fully populated instance or throws a
 * NullPointerException naming the first id it could not find.
 */
package ru.minovel.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.minovel.vpn.R;

public final class ActivityModuleWebBinding implements ViewBinding {
    /**
     * Returned by getRoot as a LinearLayout; the cast in bind guarantees that type.
     */
    private final LinearLayout rootView;

    public final MaterialButton moduleOpenExternalButton;

    public final ProgressBar moduleProgressBar;

    public final MaterialButton moduleReloadButton;

    public final Toolbar moduleToolbar;

    public final WebView moduleWebView;

    private ActivityModuleWebBinding(LinearLayout rootView, MaterialButton moduleOpenExternalButton,
            ProgressBar moduleProgressBar, MaterialButton moduleReloadButton, Toolbar moduleToolbar,
            WebView moduleWebView) {
        this.rootView = rootView;
        this.moduleOpenExternalButton = moduleOpenExternalButton;
        this.moduleProgressBar = moduleProgressBar;
        this.moduleReloadButton = moduleReloadButton;
        this.moduleToolbar = moduleToolbar;
        this.moduleWebView = moduleWebView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityModuleWebBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root gets no container layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityModuleWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater always gets false, so parent only shapes the root's layout params.
        // Attaching happens below and needs a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.activity_module_web, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityModuleWebBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds its resource id for the error message.
        int id;
        // If moduleToolbar is absent, the three earlier lookups succeed, id stays at
        // R.id.moduleToolbar, moduleWebView is never searched, and the message names
        // moduleToolbar.
        missingId: {
            id = R.id.moduleOpenExternalButton;
            MaterialButton moduleOpenExternalButton = ViewBindings.findChildViewById(rootView, id);
            if (moduleOpenExternalButton == null) {
                break missingId;
            }

            id = R.id.moduleProgressBar;
            ProgressBar moduleProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (moduleProgressBar == null) {
                break missingId;
            }

            id = R.id.moduleReloadButton;
            MaterialButton moduleReloadButton = ViewBindings.findChildViewById(rootView, id);
            if (moduleReloadButton == null) {
                break missingId;
            }

            id = R.id.moduleToolbar;
            Toolbar moduleToolbar = ViewBindings.findChildViewById(rootView, id);
            if (moduleToolbar == null) {
                break missingId;
            }

            id = R.id.moduleWebView;
            WebView moduleWebView = ViewBindings.findChildViewById(rootView, id);
            if (moduleWebView == null) {
                break missingId;
            }

            // Only reached with all five children found; the cast throws ClassCastException if the
            // root is not a LinearLayout.
            return new ActivityModuleWebBinding((LinearLayout) rootView, moduleOpenExternalButton,
                    moduleProgressBar, moduleReloadButton, moduleToolbar, moduleWebView);
        }
        // Only reached via break. The numeric id is turned into its resource name so the message
        // is readable; an id unknown to these resources makes getResourceName throw
        // Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
