/*
 * Binds the item_participant_chat_message layout to typed final fields for its card and three
 * texts. inflate inflates the layout and passes the root to bind. bind looks each child up by id
 * in order and returns an instance only when all are present; otherwise it throws a
 * NullPointerException with the missing id's name.
 */
package ru.minovel.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ru.minovel.vpn.R;

public final class ItemParticipantChatMessageBinding implements ViewBinding {
    /**
     * The root is a FrameLayout; messageCard is a separate child found by id inside it, not the
     * root itself.
     */
    private final FrameLayout rootView;

    public final TextView messageBodyText;

    public final MaterialCardView messageCard;

    public final TextView messageSenderText;

    public final TextView messageTimeText;

    private ItemParticipantChatMessageBinding(FrameLayout rootView, TextView messageBodyText,
            MaterialCardView messageCard, TextView messageSenderText, TextView messageTimeText) {
        this.rootView = rootView;
        this.messageBodyText = messageBodyText;
        this.messageCard = messageCard;
        this.messageSenderText = messageSenderText;
        this.messageTimeText = messageTimeText;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemParticipantChatMessageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemParticipantChatMessageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater always gets false, so parent only sets the root's layout params. Attaching
        // happens next and needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.item_participant_chat_message, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemParticipantChatMessageBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds its resource id for the error message.
        int id;
        // If messageCard is missing, only messageBodyText has been found, id stays at
        // R.id.messageCard, the sender and time lookups are skipped, and the exception names
        // messageCard.
        missingId: {
            id = R.id.messageBodyText;
            TextView messageBodyText = ViewBindings.findChildViewById(rootView, id);
            if (messageBodyText == null) {
                break missingId;
            }

            id = R.id.messageCard;
            MaterialCardView messageCard = ViewBindings.findChildViewById(rootView, id);
            if (messageCard == null) {
                break missingId;
            }

            id = R.id.messageSenderText;
            TextView messageSenderText = ViewBindings.findChildViewById(rootView, id);
            if (messageSenderText == null) {
                break missingId;
            }

            id = R.id.messageTimeText;
            TextView messageTimeText = ViewBindings.findChildViewById(rootView, id);
            if (messageTimeText == null) {
                break missingId;
            }

            // All four children were found; the cast throws ClassCastException if the root is not
            // a FrameLayout.
            return new ItemParticipantChatMessageBinding((FrameLayout) rootView, messageBodyText,
                    messageCard, messageSenderText, messageTimeText);
        }
        // Reached only by a break. getResourceName gives a readable name for the message and
        // throws Resources.NotFoundException for an unknown id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
