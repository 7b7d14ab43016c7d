/*
 * Binds the item_public_node_status layout, whose root is a card holding two texts, to typed final
 * fields. inflate inflates the layout and hands it to bind. bind returns an instance only when
 * both texts are found by id, and otherwise throws a NullPointerException naming the missing one.
 */
package ru.minovel.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.minovel.vpn.R;

public final class ItemPublicNodeStatusBinding implements ViewBinding {
    /**
     * Here the root itself is a MaterialCardView, so getRoot returns the card directly.
     */
    private final MaterialCardView rootView;

    public final TextView nodeLabelText;

    public final TextView nodeStatusText;

    private ItemPublicNodeStatusBinding(MaterialCardView rootView, TextView nodeLabelText,
            TextView nodeStatusText) {
        this.rootView = rootView;
        this.nodeLabelText = nodeLabelText;
        this.nodeStatusText = nodeStatusText;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPublicNodeStatusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPublicNodeStatusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False is always passed, so parent only shapes the root's layout params. The following
        // addView needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_public_node_status, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPublicNodeStatusBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds its resource id for the error message.
        int id;
        // With two lookups, if nodeLabelText is missing, nodeStatusText is never searched and the
        // error names nodeLabelText; if only nodeStatusText is missing, the error names it
        // instead.
        missingId: {
            id = R.id.nodeLabelText;
            TextView nodeLabelText = ViewBindings.findChildViewById(rootView, id);
            if (nodeLabelText == null) {
                break missingId;
            }

            id = R.id.nodeStatusText;
            TextView nodeStatusText = ViewBindings.findChildViewById(rootView, id);
            if (nodeStatusText == null) {
                break missingId;
            }

            // Both texts were found; the cast throws ClassCastException if the root is not a
            // MaterialCardView.
            return new ItemPublicNodeStatusBinding((MaterialCardView) rootView, nodeLabelText,
                    nodeStatusText);
        }
        // Reached only by a break; the id is converted to its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
