/*
 * Binds the dialog_split_tunnel_apps layout's switch, list, summary text and search field to typed
 * final fields. inflate inflates the layout and calls bind. bind checks each required child by id
 * and either returns a complete instance or throws a NullPointerException naming the first absent
 * view.
 */
package ru.minovel.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

import ru.minovel.vpn.R;

public final class DialogSplitTunnelAppsBinding implements ViewBinding {
    /**
     * Returned by getRoot as a LinearLayout; the cast in bind guarantees that.
     */
    private final LinearLayout rootView;

    public final MaterialSwitch showSystemAppsSwitch;

    public final ListView splitTunnelAppsList;

    public final TextView splitTunnelPickerSummary;

    public final TextInputEditText splitTunnelSearchInput;

    /**
     * Private, so an instance is built only by bind once all four children are found.
     */
    private DialogSplitTunnelAppsBinding(LinearLayout rootView, MaterialSwitch showSystemAppsSwitch,
            ListView splitTunnelAppsList, TextView splitTunnelPickerSummary,
            TextInputEditText splitTunnelSearchInput) {
        this.rootView = rootView;
        this.showSystemAppsSwitch = showSystemAppsSwitch;
        this.splitTunnelAppsList = splitTunnelAppsList;
        this.splitTunnelPickerSummary = splitTunnelPickerSummary;
        this.splitTunnelSearchInput = splitTunnelSearchInput;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogSplitTunnelAppsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogSplitTunnelAppsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Parent is used only for layout params because the inflater always gets false; attachment
        // is a separate step below.
        View root = inflater.inflate(R.layout.dialog_split_tunnel_apps, parent, false);
        // A true attachToParent needs a non-null parent, or addView throws a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogSplitTunnelAppsBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds its resource id for the error message.
        int id;
        // If splitTunnelPickerSummary is missing, showSystemAppsSwitch and splitTunnelAppsList are
        // found first, id stays at R.id.splitTunnelPickerSummary, splitTunnelSearchInput is never
        // searched, and the exception names the summary view.
        missingId: {
            id = R.id.showSystemAppsSwitch;
            MaterialSwitch showSystemAppsSwitch = ViewBindings.findChildViewById(rootView, id);
            if (showSystemAppsSwitch == null) {
                break missingId;
            }

            id = R.id.splitTunnelAppsList;
            ListView splitTunnelAppsList = ViewBindings.findChildViewById(rootView, id);
            if (splitTunnelAppsList == null) {
                break missingId;
            }

            id = R.id.splitTunnelPickerSummary;
            TextView splitTunnelPickerSummary = ViewBindings.findChildViewById(rootView, id);
            if (splitTunnelPickerSummary == null) {
                break missingId;
            }

            id = R.id.splitTunnelSearchInput;
            TextInputEditText splitTunnelSearchInput = ViewBindings.findChildViewById(rootView, id);
            if (splitTunnelSearchInput == null) {
                break missingId;
            }

            // Every lookup succeeded here; the cast throws ClassCastException if the root is not a
            // LinearLayout.
            return new DialogSplitTunnelAppsBinding((LinearLayout) rootView, showSystemAppsSwitch,
                    splitTunnelAppsList, splitTunnelPickerSummary, splitTunnelSearchInput);
        }
        // Reached only via break. The id becomes a readable resource name, and getResourceName
        // throws Resources.NotFoundException if the id is unknown.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
