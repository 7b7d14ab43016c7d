/*
 * Binds the activity_security layout's toolbar, status text and buttons to typed final fields.
 * Both inflate overloads inflate the layout and delegate to bind. bind resolves each required
 * child by id in a fixed order and constructs the object only when every lookup succeeds.
 * Otherwise it throws a NullPointerException carrying the resource name of the first missing
 * child.
 */
package ru.minovel.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import ru.minovel.vpn.R;

public final class ActivitySecurityBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot as a LinearLayout, a type the cast in bind
     * enforces.
     */
    private final LinearLayout rootView;

    /**
     * Each view field is final and assigned once by the constructor with a value bind has checked
     * to be non-null.
     */
    public final MaterialButton lockNowButton;

    public final MaterialButton openBiometricSettingsButton;

    public final MaterialButton resetAppButton;

    public final TextView securityStatus;

    public final MaterialButton toggleBiometricButton;

    public final MaterialButton toggleSecureScreenButton;

    public final MaterialToolbar toolbar;

    /**
     * Private, so instances exist only after bind has found all seven children.
     */
    private ActivitySecurityBinding(LinearLayout rootView, MaterialButton lockNowButton,
            MaterialButton openBiometricSettingsButton, MaterialButton resetAppButton,
            TextView securityStatus, MaterialButton toggleBiometricButton,
            MaterialButton toggleSecureScreenButton, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.lockNowButton = lockNowButton;
        this.openBiometricSettingsButton = openBiometricSettingsButton;
        this.resetAppButton = resetAppButton;
        this.securityStatus = securityStatus;
        this.toggleBiometricButton = toggleBiometricButton;
        this.toggleSecureScreenButton = toggleSecureScreenButton;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySecurityBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root stays detached and gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySecurityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False is always passed here so that parent is used only for the root's layout params,
        // never for attaching during inflation.
        View root = inflater.inflate(R.layout.activity_security, parent, false);
        // Attaching requires a non-null parent; a null parent with attachToParent true makes this
        // call throw a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySecurityBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds its resource id for the error message.
        int id;
        // If toggleBiometricButton is missing, the first four lookups succeed, id is left at
        // R.id.toggleBiometricButton, the last two lookups are skipped, and the exception names
        // toggleBiometricButton.
        missingId: {
            id = R.id.lockNowButton;
            MaterialButton lockNowButton = ViewBindings.findChildViewById(rootView, id);
            if (lockNowButton == null) {
                break missingId;
            }

            id = R.id.openBiometricSettingsButton;
            MaterialButton openBiometricSettingsButton = ViewBindings.findChildViewById(rootView, id);
            if (openBiometricSettingsButton == null) {
                break missingId;
            }

            id = R.id.resetAppButton;
            MaterialButton resetAppButton = ViewBindings.findChildViewById(rootView, id);
            if (resetAppButton == null) {
                break missingId;
            }

            id = R.id.securityStatus;
            TextView securityStatus = ViewBindings.findChildViewById(rootView, id);
            if (securityStatus == null) {
                break missingId;
            }

            id = R.id.toggleBiometricButton;
            MaterialButton toggleBiometricButton = ViewBindings.findChildViewById(rootView, id);
            if (toggleBiometricButton == null) {
                break missingId;
            }

            id = R.id.toggleSecureScreenButton;
            MaterialButton toggleSecureScreenButton = ViewBindings.findChildViewById(rootView, id);
            if (toggleSecureScreenButton == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // All seven children were found; the cast throws ClassCastException if the root is not
            // a LinearLayout.
            return new ActivitySecurityBinding((LinearLayout) rootView, lockNowButton,
                    openBiometricSettingsButton, resetAppButton, securityStatus, toggleBiometricButton,
                    toggleSecureScreenButton, toolbar);
        }
        // Reached only by a break. The id is converted to its resource name for the message;
        // getResourceName throws Resources.NotFoundException for an id these resources do not
        // contain.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
