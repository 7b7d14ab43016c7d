/*
 * Binds the view_traffic_overlay layout, a card with a close button and four texts, to typed final
 * fields. inflate inflates the layout and calls bind. bind finds each child by id in a fixed order
 * and returns a complete instance only if none is missing. Otherwise it throws a
 * NullPointerException naming the first absent id.
 */
package ru.minovel.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.minovel.vpn.R;

public final class ViewTrafficOverlayBinding implements ViewBinding {
    /**
     * The root is a MaterialCardView and is returned as that type by getRoot.
     */
    private final MaterialCardView rootView;

    public final ImageButton overlayCloseButton;

    public final TextView overlaySpeed;

    public final TextView overlaySubtitle;

    public final TextView overlayTitle;

    public final TextView overlayTotal;

    private ViewTrafficOverlayBinding(MaterialCardView rootView, ImageButton overlayCloseButton,
            TextView overlaySpeed, TextView overlaySubtitle, TextView overlayTitle,
            TextView overlayTotal) {
        this.rootView = rootView;
        this.overlayCloseButton = overlayCloseButton;
        this.overlaySpeed = overlaySpeed;
        this.overlaySubtitle = overlaySubtitle;
        this.overlayTitle = overlayTitle;
        this.overlayTotal = overlayTotal;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewTrafficOverlayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewTrafficOverlayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater always gets false, so parent only supplies layout params for the root;
        // attaching is a separate step.
        View root = inflater.inflate(R.layout.view_traffic_overlay, parent, false);
        // Attaching needs a non-null parent; with attachToParent true and a null parent, addView
        // throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewTrafficOverlayBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds its resource id for the error message.
        int id;
        // If overlaySubtitle is missing, overlayCloseButton and overlaySpeed are found, id stays
        // at R.id.overlaySubtitle, overlayTitle and overlayTotal are skipped, and the error names
        // overlaySubtitle.
        missingId: {
            id = R.id.overlayCloseButton;
            ImageButton overlayCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (overlayCloseButton == null) {
                break missingId;
            }

            id = R.id.overlaySpeed;
            TextView overlaySpeed = ViewBindings.findChildViewById(rootView, id);
            if (overlaySpeed == null) {
                break missingId;
            }

            id = R.id.overlaySubtitle;
            TextView overlaySubtitle = ViewBindings.findChildViewById(rootView, id);
            if (overlaySubtitle == null) {
                break missingId;
            }

            id = R.id.overlayTitle;
            TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
            if (overlayTitle == null) {
                break missingId;
            }

            id = R.id.overlayTotal;
            TextView overlayTotal = ViewBindings.findChildViewById(rootView, id);
            if (overlayTotal == null) {
                break missingId;
            }

            // All five children were found; the cast throws ClassCastException if the root is not
            // a MaterialCardView.
            return new ViewTrafficOverlayBinding((MaterialCardView) rootView, overlayCloseButton,
                    overlaySpeed, overlaySubtitle, overlayTitle, overlayTotal);
        }
        // Only reached via break. getResourceName turns the id into a readable name for the
        // message and throws Resources.NotFoundException for an id the resources lack.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
