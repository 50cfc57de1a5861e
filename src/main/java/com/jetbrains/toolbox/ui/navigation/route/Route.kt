package com.jetbrains.toolbox.ui.navigation.route

/**
 * Defines list of screens that could be restored in navigation I/O.
 */
enum class Route {
  Main,

  Settings,

// ---- Tools

  InstalledTool,

  NewAvailableTool,

  NewToolVersions,

  ThirdParty,

// ---- Debug screens

  KitchenSink,

// ---- Projects

  Recents,

// ---- Modal dialogs and interactions

  EndUserAgreement,

  LicenseAgreement,

  ProposeEnterpriseConfig,

  WhatsNewInAvailableTool,

  WhatsNewInInstalledTool,

  WhatsNewInApp,

  WhatsNewInCurrentApp,

  LeftoverIDEDirectories,

  FrontendToolsCleanup,

  ModalAction,

  Onboarding,

  Plugins,

  AvailablePlugin,

  Welcome,

  TestWhatsNew,

// ---- Remote Dev

  RemoteDevProvider,

  RemoteDevEnvironment,

  Subscription,

// ---- Rhizome

  Rhizome,

  /**
   * This semicolon closes the constant list, so constants can be added above it without editing
   * the last one.
   */
  ;

  /**
   * All possible parameters that could be part of the routing information.
   */
  enum class Parameters {
    /**
     * This Tab is a Parameters constant, reached as Route.Parameters.Tab, and is separate from the
     * settings Tab enum.
     */
    Tab,
    NavigateBackOnLogin,
    ProviderId,
    ChannelId,
    EnvironmentId,
    ToolName,
    ToolId,
    BuildId,
    VersionName,
    LicenseAgreementContent,
    LicenseAgreementRequired,
    ConfigUrl,
    JoinAfter,
    DisplayForUpdate,
    NameAndVersion,
    WhatsNewContent,
    WhatsNewLinkUrl,
    WhatsNewLinkText,
    Message,
    InitialExpanded,
    PluginId,
    PluginName,
    SubscriptionId,
    RhizomeId,
    ;
  }
}
