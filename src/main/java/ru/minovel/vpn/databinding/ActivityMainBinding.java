/*
 * Exposes every view the main screen's layout needs as one typed object, so callers never look
 * views up by ID themselves. A caller gets an instance in one of two ways: by inflating
 * R.layout.activity_main through one of the inflate overloads, or by passing an already inflated
 * tree to bind. Every path ends in bind. bind finds each required view in a fixed order, stops at
 * the first one that is absent, and reports that view's resource name in a NullPointerException.
 * Once construction succeeds, every public field holds a non-null view from the same tree that
 * getRoot returns, and none of them can be reassigned.
 */
package ru.minovel.vpn.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.minovel.vpn.R;

/**
 * Holds direct references into one inflated view tree, so the binding must not outlive that tree.
 * The only way to create one is through the static methods, because the constructor is private and
 * bind is the only code that calls it.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * The top of the inflated hierarchy, typed as LinearLayout because bind casts the view it was
     * given to that type. It stays private and is reached only through getRoot, unlike the public
     * child fields.
     */
    private final LinearLayout rootView;

    public final MaterialButton batterySettingsButton;

    public final TextView batteryStatusText;

    public final TextInputEditText bootstrapInput;

    public final TextInputLayout chatComposerLayout;

    public final LinearLayout chatContentState;

    public final LinearLayout chatEmptyState;

    public final TextView chatEmptyText;

    public final TextView chatEmptyTitleText;

    public final TextInputEditText chatInput;

    /**
     * The binding attaches no adapter and no layout manager to this list, so the caller must set
     * both before any message rows can appear.
     */
    public final RecyclerView chatMessagesList;

    public final MaterialSwitch chatNotificationsSwitch;

    public final ProgressBar chatProgressBar;

    public final MaterialButton chatReloadButton;

    public final MaterialButton chatRetryButton;

    public final MaterialButton chatSendButton;

    public final TextView chatSubtitleText;

    public final LinearLayout chatTabContent;

    public final TextView chatTitleText;

    public final MaterialButton checkUpdatesButton;

    public final MaterialButton choosePrivateNodeButton;

    public final MaterialButton choosePublicNodeButton;

    public final MaterialButton choosePublicProfileButton;

    public final MaterialButton connectActionButton;

    /**
     * Typed as the toggle group itself, so callers can use its checked-button and listener API
     * directly. connectPrivateButton and connectPublicButton are looked up on their own rather
     * than through this group.
     */
    public final MaterialButtonToggleGroup connectModeToggle;

    public final MaterialButton connectPrivateButton;

    public final MaterialButton connectPublicButton;

    public final MaterialCardView connectionCard;

    public final TextView connectionDetailText;

    public final TextView connectionStateText;

    public final TextView greetingText;

    public final MaterialButton huaweiBackgroundHelpButton;

    public final TextView huaweiBackgroundHelpText;

    public final MaterialButton loadButton;

    /**
     * The binding only holds the tab strip. Switching between the tab content containers
     * (chatTabContent, profileTabContent, vpnTabContent) in response to tab selection is left to
     * the caller.
     */
    public final TabLayout mainTabs;

    public final MaterialButton manageSplitTunnelButton;

    public final MaterialButton notificationSettingsButton;

    public final MaterialButton openDiagnosticsButton;

    public final MaterialButton openSecurityButton;

    /**
     * Declared as a LinearLayout, unlike publicCard, profileCard and the other card fields, which
     * are MaterialCardView. Card-specific calls are therefore unavailable on this field without a
     * cast.
     */
    public final LinearLayout privateCard;

    public final TextView privateHintText;

    public final TextView privateNodeValue;

    public final TextView privateRoutesText;

    public final MaterialCardView profileCard;

    public final TextView profileMetaText;

    public final TextView profileNameText;

    /**
     * One of two NestedScrollView containers, the other being vpnTabContent. Each holds the
     * content of a single tab, while the chat tab's container, chatTabContent, is a plain
     * LinearLayout.
     */
    public final NestedScrollView profileTabContent;

    public final ProgressBar progressBar;

    public final MaterialCardView publicCard;

    public final TextView publicNodeValue;

    /**
     * A GridLayout that the binding leaves as inflated; any node entries shown inside it have to
     * be added by the caller at runtime.
     */
    public final GridLayout publicNodesContainer;

    public final TextView publicNodesTitleText;

    public final TextView publicRouteValue;

    public final MaterialButton resetProfileButton;

    public final MaterialButton savedWorkspacesButton;

    public final MaterialButton scanQrButton;

    public final MaterialButton secondaryActionButton;

    public final MaterialCardView settingsCard;

    public final TextView splitTunnelSummaryText;

    public final TextView statusText;

    public final MaterialButton togglePublicRouteButton;

    public final MaterialButton toggleTrafficOverlayButton;

    public final MaterialToolbar toolbar;

    public final MaterialSwitch updateNotificationsSwitch;

    public final MaterialSwitch vpnAlertsSwitch;

    public final NestedScrollView vpnTabContent;

    public final MaterialCardView welcomeCard;

    /**
     * The parameter order must match the argument order in bind's final call exactly. Most
     * neighbouring parameters share a type such as MaterialButton or TextView, so swapping two of
     * them would still compile but would silently store views in the wrong fields.
     */
    private ActivityMainBinding(
            LinearLayout rootView,
            MaterialButton batterySettingsButton,
            TextView batteryStatusText,
            TextInputEditText bootstrapInput,
            TextInputLayout chatComposerLayout,
            LinearLayout chatContentState,
            LinearLayout chatEmptyState,
            TextView chatEmptyText,
            TextView chatEmptyTitleText,
            TextInputEditText chatInput,
            RecyclerView chatMessagesList,
            MaterialSwitch chatNotificationsSwitch,
            ProgressBar chatProgressBar,
            MaterialButton chatReloadButton,
            MaterialButton chatRetryButton,
            MaterialButton chatSendButton,
            TextView chatSubtitleText,
            LinearLayout chatTabContent,
            TextView chatTitleText,
            MaterialButton checkUpdatesButton,
            MaterialButton choosePrivateNodeButton,
            MaterialButton choosePublicNodeButton,
            MaterialButton choosePublicProfileButton,
            MaterialButton connectActionButton,
            MaterialButtonToggleGroup connectModeToggle,
            MaterialButton connectPrivateButton,
            MaterialButton connectPublicButton,
            MaterialCardView connectionCard,
            TextView connectionDetailText,
            TextView connectionStateText,
            TextView greetingText,
            MaterialButton huaweiBackgroundHelpButton,
            TextView huaweiBackgroundHelpText,
            MaterialButton loadButton,
            TabLayout mainTabs,
            MaterialButton manageSplitTunnelButton,
            MaterialButton notificationSettingsButton,
            MaterialButton openDiagnosticsButton,
            MaterialButton openSecurityButton,
            LinearLayout privateCard,
            TextView privateHintText,
            TextView privateNodeValue,
            TextView privateRoutesText,
            MaterialCardView profileCard,
            TextView profileMetaText,
            TextView profileNameText,
            NestedScrollView profileTabContent,
            ProgressBar progressBar,
            MaterialCardView publicCard,
            TextView publicNodeValue,
            GridLayout publicNodesContainer,
            TextView publicNodesTitleText,
            TextView publicRouteValue,
            MaterialButton resetProfileButton,
            MaterialButton savedWorkspacesButton,
            MaterialButton scanQrButton,
            MaterialButton secondaryActionButton,
            MaterialCardView settingsCard,
            TextView splitTunnelSummaryText,
            TextView statusText,
            MaterialButton togglePublicRouteButton,
            MaterialButton toggleTrafficOverlayButton,
            MaterialToolbar toolbar,
            MaterialSwitch updateNotificationsSwitch,
            MaterialSwitch vpnAlertsSwitch,
            NestedScrollView vpnTabContent,
            MaterialCardView welcomeCard) {
        // Plain field assignments with no null checks. Non-null values are guaranteed only because
        // bind rejects any missing view before calling this constructor.
        this.rootView = rootView;
        this.batterySettingsButton = batterySettingsButton;
        this.batteryStatusText = batteryStatusText;
        this.bootstrapInput = bootstrapInput;
        this.chatComposerLayout = chatComposerLayout;
        this.chatContentState = chatContentState;
        this.chatEmptyState = chatEmptyState;
        this.chatEmptyText = chatEmptyText;
        this.chatEmptyTitleText = chatEmptyTitleText;
        this.chatInput = chatInput;
        this.chatMessagesList = chatMessagesList;
        this.chatNotificationsSwitch = chatNotificationsSwitch;
        this.chatProgressBar = chatProgressBar;
        this.chatReloadButton = chatReloadButton;
        this.chatRetryButton = chatRetryButton;
        this.chatSendButton = chatSendButton;
        this.chatSubtitleText = chatSubtitleText;
        this.chatTabContent = chatTabContent;
        this.chatTitleText = chatTitleText;
        this.checkUpdatesButton = checkUpdatesButton;
        this.choosePrivateNodeButton = choosePrivateNodeButton;
        this.choosePublicNodeButton = choosePublicNodeButton;
        this.choosePublicProfileButton = choosePublicProfileButton;
        this.connectActionButton = connectActionButton;
        this.connectModeToggle = connectModeToggle;
        this.connectPrivateButton = connectPrivateButton;
        this.connectPublicButton = connectPublicButton;
        this.connectionCard = connectionCard;
        this.connectionDetailText = connectionDetailText;
        this.connectionStateText = connectionStateText;
        this.greetingText = greetingText;
        this.huaweiBackgroundHelpButton = huaweiBackgroundHelpButton;
        this.huaweiBackgroundHelpText = huaweiBackgroundHelpText;
        this.loadButton = loadButton;
        this.mainTabs = mainTabs;
        this.manageSplitTunnelButton = manageSplitTunnelButton;
        this.notificationSettingsButton = notificationSettingsButton;
        this.openDiagnosticsButton = openDiagnosticsButton;
        this.openSecurityButton = openSecurityButton;
        this.privateCard = privateCard;
        this.privateHintText = privateHintText;
        this.privateNodeValue = privateNodeValue;
        this.privateRoutesText = privateRoutesText;
        this.profileCard = profileCard;
        this.profileMetaText = profileMetaText;
        this.profileNameText = profileNameText;
        this.profileTabContent = profileTabContent;
        this.progressBar = progressBar;
        this.publicCard = publicCard;
        this.publicNodeValue = publicNodeValue;
        this.publicNodesContainer = publicNodesContainer;
        this.publicNodesTitleText = publicNodesTitleText;
        this.publicRouteValue = publicRouteValue;
        this.resetProfileButton = resetProfileButton;
        this.savedWorkspacesButton = savedWorkspacesButton;
        this.scanQrButton = scanQrButton;
        this.secondaryActionButton = secondaryActionButton;
        this.settingsCard = settingsCard;
        this.splitTunnelSummaryText = splitTunnelSummaryText;
        this.statusText = statusText;
        this.togglePublicRouteButton = togglePublicRouteButton;
        this.toggleTrafficOverlayButton = toggleTrafficOverlayButton;
        this.toolbar = toolbar;
        this.updateNotificationsSwitch = updateNotificationsSwitch;
        this.vpnAlertsSwitch = vpnAlertsSwitch;
        this.vpnTabContent = vpnTabContent;
        this.welcomeCard = welcomeCard;
    }

    /**
     * Satisfies the ViewBinding contract, which is the call an activity would pass to
     * setContentView. It returns the same object bind received and cast, not a copy or a wrapper.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * A convenience overload that inflates with no parent and no attachment. With a null parent,
     * LayoutInflater has nothing to build layout parameters from, so any layout_ attributes on the
     * layout's root element are not applied until the view is added somewhere.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, otherwise the addView
     * call throws a NullPointerException. When parent is given, it supplies layout parameters for
     * the inflated root even if it is not attached.
     */
    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot false, even when attaching is requested. With true,
        // LayoutInflater would return the parent instead of the layout's root, and bind would then
        // cast the parent to LinearLayout and search under it.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching is done by hand after inflation so that root remains the layout's own top
        // view. That is the object bind expects and the one getRoot will later return.
        if (attachToParent) {
            parent.addView(root);
        }
        // Delegating means freshly inflated layouts go through exactly the same lookup and
        // missing-view check as trees passed to bind directly.
        return bind(root);
    }

    /**
     * Accepts an already inflated tree, for example one inflated elsewhere or provided by a
     * fragment. The lookups search rootView's descendants, and rootView must be a LinearLayout, or
     * the cast at the end fails with a ClassCastException after every lookup has succeeded.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id always holds the ID of the view currently being searched for. After a break it
        // therefore names the first view that could not be found, which the error message below
        // relies on.
        int id = R.id.batterySettingsButton;
        // Every failed lookup breaks out of this labelled block, skipping the return and falling
        // through to the throw. A normal exit from the block is impossible because its last
        // statement returns.
        missingId: {
            // findChildViewById is generic, so the assignment to a typed local inserts a cast. If
            // a view with this ID exists but has a different class, the result is a
            // ClassCastException here, not a null and not the missing-view error.
            MaterialButton batterySettingsButton = ViewBindings.findChildViewById(rootView, id);
            // Lookups stop at the first null, so views later in the sequence are never checked. If
            // chatInput and toolbar were both absent, only chatInput would be reported.
            if (batterySettingsButton == null) {
                break missingId;
            }
            id = R.id.batteryStatusText;
            TextView batteryStatusText = ViewBindings.findChildViewById(rootView, id);
            if (batteryStatusText == null) {
                break missingId;
            }
            id = R.id.bootstrapInput;
            TextInputEditText bootstrapInput = ViewBindings.findChildViewById(rootView, id);
            if (bootstrapInput == null) {
                break missingId;
            }
            id = R.id.chatComposerLayout;
            TextInputLayout chatComposerLayout = ViewBindings.findChildViewById(rootView, id);
            if (chatComposerLayout == null) {
                break missingId;
            }
            // Two plain LinearLayouts, chatContentState and chatEmptyState, that the caller can
            // show or hide to switch the chat area between its filled and empty states. The
            // binding itself sets no visibility.
            id = R.id.chatContentState;
            LinearLayout chatContentState = ViewBindings.findChildViewById(rootView, id);
            if (chatContentState == null) {
                break missingId;
            }
            id = R.id.chatEmptyState;
            LinearLayout chatEmptyState = ViewBindings.findChildViewById(rootView, id);
            if (chatEmptyState == null) {
                break missingId;
            }
            id = R.id.chatEmptyText;
            TextView chatEmptyText = ViewBindings.findChildViewById(rootView, id);
            if (chatEmptyText == null) {
                break missingId;
            }
            id = R.id.chatEmptyTitleText;
            TextView chatEmptyTitleText = ViewBindings.findChildViewById(rootView, id);
            if (chatEmptyTitleText == null) {
                break missingId;
            }
            id = R.id.chatInput;
            TextInputEditText chatInput = ViewBindings.findChildViewById(rootView, id);
            if (chatInput == null) {
                break missingId;
            }
            // Looked up as a RecyclerView, so a plain ListView or another view type under this ID
            // would fail with a ClassCastException rather than the missing-view error.
            id = R.id.chatMessagesList;
            RecyclerView chatMessagesList = ViewBindings.findChildViewById(rootView, id);
            if (chatMessagesList == null) {
                break missingId;
            }
            id = R.id.chatNotificationsSwitch;
            MaterialSwitch chatNotificationsSwitch = ViewBindings.findChildViewById(rootView, id);
            if (chatNotificationsSwitch == null) {
                break missingId;
            }
            id = R.id.chatProgressBar;
            ProgressBar chatProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (chatProgressBar == null) {
                break missingId;
            }
            id = R.id.chatReloadButton;
            MaterialButton chatReloadButton = ViewBindings.findChildViewById(rootView, id);
            if (chatReloadButton == null) {
                break missingId;
            }
            id = R.id.chatRetryButton;
            MaterialButton chatRetryButton = ViewBindings.findChildViewById(rootView, id);
            if (chatRetryButton == null) {
                break missingId;
            }
            id = R.id.chatSendButton;
            MaterialButton chatSendButton = ViewBindings.findChildViewById(rootView, id);
            if (chatSendButton == null) {
                break missingId;
            }
            id = R.id.chatSubtitleText;
            TextView chatSubtitleText = ViewBindings.findChildViewById(rootView, id);
            if (chatSubtitleText == null) {
                break missingId;
            }
            id = R.id.chatTabContent;
            LinearLayout chatTabContent = ViewBindings.findChildViewById(rootView, id);
            if (chatTabContent == null) {
                break missingId;
            }
            id = R.id.chatTitleText;
            TextView chatTitleText = ViewBindings.findChildViewById(rootView, id);
            if (chatTitleText == null) {
                break missingId;
            }
            id = R.id.checkUpdatesButton;
            MaterialButton checkUpdatesButton = ViewBindings.findChildViewById(rootView, id);
            if (checkUpdatesButton == null) {
                break missingId;
            }
            id = R.id.choosePrivateNodeButton;
            MaterialButton choosePrivateNodeButton = ViewBindings.findChildViewById(rootView, id);
            if (choosePrivateNodeButton == null) {
                break missingId;
            }
            id = R.id.choosePublicNodeButton;
            MaterialButton choosePublicNodeButton = ViewBindings.findChildViewById(rootView, id);
            if (choosePublicNodeButton == null) {
                break missingId;
            }
            id = R.id.choosePublicProfileButton;
            MaterialButton choosePublicProfileButton = ViewBindings.findChildViewById(rootView, id);
            if (choosePublicProfileButton == null) {
                break missingId;
            }
            id = R.id.connectActionButton;
            MaterialButton connectActionButton = ViewBindings.findChildViewById(rootView, id);
            if (connectActionButton == null) {
                break missingId;
            }
            // The toggle group and its two buttons are found independently by ID under rootView.
            // The binding therefore places no requirement on which of them contains the others.
            id = R.id.connectModeToggle;
            MaterialButtonToggleGroup connectModeToggle = ViewBindings.findChildViewById(rootView, id);
            if (connectModeToggle == null) {
                break missingId;
            }
            id = R.id.connectPrivateButton;
            MaterialButton connectPrivateButton = ViewBindings.findChildViewById(rootView, id);
            if (connectPrivateButton == null) {
                break missingId;
            }
            id = R.id.connectPublicButton;
            MaterialButton connectPublicButton = ViewBindings.findChildViewById(rootView, id);
            if (connectPublicButton == null) {
                break missingId;
            }
            id = R.id.connectionCard;
            MaterialCardView connectionCard = ViewBindings.findChildViewById(rootView, id);
            if (connectionCard == null) {
                break missingId;
            }
            id = R.id.connectionDetailText;
            TextView connectionDetailText = ViewBindings.findChildViewById(rootView, id);
            if (connectionDetailText == null) {
                break missingId;
            }
            id = R.id.connectionStateText;
            TextView connectionStateText = ViewBindings.findChildViewById(rootView, id);
            if (connectionStateText == null) {
                break missingId;
            }
            id = R.id.greetingText;
            TextView greetingText = ViewBindings.findChildViewById(rootView, id);
            if (greetingText == null) {
                break missingId;
            }
            id = R.id.huaweiBackgroundHelpButton;
            MaterialButton huaweiBackgroundHelpButton = ViewBindings.findChildViewById(rootView, id);
            if (huaweiBackgroundHelpButton == null) {
                break missingId;
            }
            id = R.id.huaweiBackgroundHelpText;
            TextView huaweiBackgroundHelpText = ViewBindings.findChildViewById(rootView, id);
            if (huaweiBackgroundHelpText == null) {
                break missingId;
            }
            id = R.id.loadButton;
            MaterialButton loadButton = ViewBindings.findChildViewById(rootView, id);
            if (loadButton == null) {
                break missingId;
            }
            // Requires a TabLayout from the Material library specifically. The same rule holds for
            // the other Material widget types the binding looks up: MaterialButton,
            // MaterialSwitch, MaterialCardView, MaterialToolbar and the text input classes.
            id = R.id.mainTabs;
            TabLayout mainTabs = ViewBindings.findChildViewById(rootView, id);
            if (mainTabs == null) {
                break missingId;
            }
            id = R.id.manageSplitTunnelButton;
            MaterialButton manageSplitTunnelButton = ViewBindings.findChildViewById(rootView, id);
            if (manageSplitTunnelButton == null) {
                break missingId;
            }
            id = R.id.notificationSettingsButton;
            MaterialButton notificationSettingsButton = ViewBindings.findChildViewById(rootView, id);
            if (notificationSettingsButton == null) {
                break missingId;
            }
            id = R.id.openDiagnosticsButton;
            MaterialButton openDiagnosticsButton = ViewBindings.findChildViewById(rootView, id);
            if (openDiagnosticsButton == null) {
                break missingId;
            }
            id = R.id.openSecurityButton;
            MaterialButton openSecurityButton = ViewBindings.findChildViewById(rootView, id);
            if (openSecurityButton == null) {
                break missingId;
            }
            id = R.id.privateCard;
            LinearLayout privateCard = ViewBindings.findChildViewById(rootView, id);
            if (privateCard == null) {
                break missingId;
            }
            id = R.id.privateHintText;
            TextView privateHintText = ViewBindings.findChildViewById(rootView, id);
            if (privateHintText == null) {
                break missingId;
            }
            id = R.id.privateNodeValue;
            TextView privateNodeValue = ViewBindings.findChildViewById(rootView, id);
            if (privateNodeValue == null) {
                break missingId;
            }
            id = R.id.privateRoutesText;
            TextView privateRoutesText = ViewBindings.findChildViewById(rootView, id);
            if (privateRoutesText == null) {
                break missingId;
            }
            id = R.id.profileCard;
            MaterialCardView profileCard = ViewBindings.findChildViewById(rootView, id);
            if (profileCard == null) {
                break missingId;
            }
            id = R.id.profileMetaText;
            TextView profileMetaText = ViewBindings.findChildViewById(rootView, id);
            if (profileMetaText == null) {
                break missingId;
            }
            id = R.id.profileNameText;
            TextView profileNameText = ViewBindings.findChildViewById(rootView, id);
            if (profileNameText == null) {
                break missingId;
            }
            id = R.id.profileTabContent;
            NestedScrollView profileTabContent = ViewBindings.findChildViewById(rootView, id);
            if (profileTabContent == null) {
                break missingId;
            }
            id = R.id.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }
            id = R.id.publicCard;
            MaterialCardView publicCard = ViewBindings.findChildViewById(rootView, id);
            if (publicCard == null) {
                break missingId;
            }
            id = R.id.publicNodeValue;
            TextView publicNodeValue = ViewBindings.findChildViewById(rootView, id);
            if (publicNodeValue == null) {
                break missingId;
            }
            // A GridLayout from the android.widget package, as the import shows. A GridLayout from
            // another package under this ID would not match the cast.
            id = R.id.publicNodesContainer;
            GridLayout publicNodesContainer = ViewBindings.findChildViewById(rootView, id);
            if (publicNodesContainer == null) {
                break missingId;
            }
            id = R.id.publicNodesTitleText;
            TextView publicNodesTitleText = ViewBindings.findChildViewById(rootView, id);
            if (publicNodesTitleText == null) {
                break missingId;
            }
            id = R.id.publicRouteValue;
            TextView publicRouteValue = ViewBindings.findChildViewById(rootView, id);
            if (publicRouteValue == null) {
                break missingId;
            }
            id = R.id.resetProfileButton;
            MaterialButton resetProfileButton = ViewBindings.findChildViewById(rootView, id);
            if (resetProfileButton == null) {
                break missingId;
            }
            id = R.id.savedWorkspacesButton;
            MaterialButton savedWorkspacesButton = ViewBindings.findChildViewById(rootView, id);
            if (savedWorkspacesButton == null) {
                break missingId;
            }
            id = R.id.scanQrButton;
            MaterialButton scanQrButton = ViewBindings.findChildViewById(rootView, id);
            if (scanQrButton == null) {
                break missingId;
            }
            id = R.id.secondaryActionButton;
            MaterialButton secondaryActionButton = ViewBindings.findChildViewById(rootView, id);
            if (secondaryActionButton == null) {
                break missingId;
            }
            id = R.id.settingsCard;
            MaterialCardView settingsCard = ViewBindings.findChildViewById(rootView, id);
            if (settingsCard == null) {
                break missingId;
            }
            id = R.id.splitTunnelSummaryText;
            TextView splitTunnelSummaryText = ViewBindings.findChildViewById(rootView, id);
            if (splitTunnelSummaryText == null) {
                break missingId;
            }
            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }
            id = R.id.togglePublicRouteButton;
            MaterialButton togglePublicRouteButton = ViewBindings.findChildViewById(rootView, id);
            if (togglePublicRouteButton == null) {
                break missingId;
            }
            id = R.id.toggleTrafficOverlayButton;
            MaterialButton toggleTrafficOverlayButton = ViewBindings.findChildViewById(rootView, id);
            if (toggleTrafficOverlayButton == null) {
                break missingId;
            }
            // The toolbar is only found here; setting it as the activity's action bar is left to
            // the caller.
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }
            id = R.id.updateNotificationsSwitch;
            MaterialSwitch updateNotificationsSwitch = ViewBindings.findChildViewById(rootView, id);
            if (updateNotificationsSwitch == null) {
                break missingId;
            }
            id = R.id.vpnAlertsSwitch;
            MaterialSwitch vpnAlertsSwitch = ViewBindings.findChildViewById(rootView, id);
            if (vpnAlertsSwitch == null) {
                break missingId;
            }
            id = R.id.vpnTabContent;
            NestedScrollView vpnTabContent = ViewBindings.findChildViewById(rootView, id);
            if (vpnTabContent == null) {
                break missingId;
            }
            // The final required lookup in the sequence. Reaching the return below means all
            // sixty-six views were found with matching types.
            id = R.id.welcomeCard;
            MaterialCardView welcomeCard = ViewBindings.findChildViewById(rootView, id);
            if (welcomeCard == null) {
                break missingId;
            }
            // The cast is the point where rootView must be a LinearLayout. The arguments follow
            // the constructor's parameter order, which must be kept in step with it by hand.
            return new ActivityMainBinding((LinearLayout) rootView, batterySettingsButton,
                    batteryStatusText, bootstrapInput, chatComposerLayout, chatContentState,
                    chatEmptyState, chatEmptyText, chatEmptyTitleText, chatInput, chatMessagesList,
                    chatNotificationsSwitch, chatProgressBar, chatReloadButton, chatRetryButton,
                    chatSendButton, chatSubtitleText, chatTabContent, chatTitleText,
                    checkUpdatesButton, choosePrivateNodeButton, choosePublicNodeButton,
                    choosePublicProfileButton, connectActionButton, connectModeToggle,
                    connectPrivateButton, connectPublicButton, connectionCard, connectionDetailText,
                    connectionStateText, greetingText, huaweiBackgroundHelpButton,
                    huaweiBackgroundHelpText, loadButton, mainTabs, manageSplitTunnelButton,
                    notificationSettingsButton, openDiagnosticsButton, openSecurityButton,
                    privateCard, privateHintText, privateNodeValue, privateRoutesText, profileCard,
                    profileMetaText, profileNameText, profileTabContent, progressBar, publicCard,
                    publicNodeValue, publicNodesContainer, publicNodesTitleText, publicRouteValue,
                    resetProfileButton, savedWorkspacesButton, scanQrButton, secondaryActionButton,
                    settingsCard, splitTunnelSummaryText, statusText, togglePublicRouteButton,
                    toggleTrafficOverlayButton, toolbar, updateNotificationsSwitch, vpnAlertsSwitch,
                    vpnTabContent, welcomeCard);
        }
        // Runs only after a break, with id set to the failed lookup. getResourceName gives the
        // full package:type/entry form, so a missing chatInput produces a message whose name ends
        // in id/chatInput.
        String missingId = rootView.getResources().getResourceName(id);
        // A NullPointerException is thrown immediately, rather than returning a partially filled
        // binding. This way callers never receive a binding that contains null fields.
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
