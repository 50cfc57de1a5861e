/*
 * Registers the Koin definitions that build the view-model layer from services already in the
 * container. `single` entries give one shared instance per container, created on first request;
 * `factory` entries give a new instance on every request. ProjectViewManager and
 * ToolboxAppViewManager are anonymous objects that hold the definition scope and resolve view
 * models only when their methods are called. Runtime values such as coroutine scopes and callbacks
 * travel as `parametersOf` holders into the factories that read them.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.EnvironmentViewManagerFactoryImpl
import com.jetbrains.toolbox.PluginViewManager
import com.jetbrains.toolbox.PluginViewManagerImpl
import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolViewManagerImpl
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.WelcomeScreenManagerImpl
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.local.LocalLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ProviderViewManagerImpl
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewModel
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewModelImpl
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModelImpl
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModelImpl
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncherImpl
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModelImpl
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.local.LocalSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.settingsViewModelModule
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.FrontendToolCleanupViewModelImpl

import kotlinx.coroutines.CoroutineScope

import org.koin.core.module.dsl.new
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val viewModelModule =
  module {
    // Pulls in the settings module's definitions, which is where `settingsViewModel` below
    // resolves `SettingsViewModel` from.
    includes(settingsViewModelModule)

    single<PluginViewManager> {
      PluginViewManagerImpl(get(), get())
    }

    // Each `get()` is resolved by the parameter type inferred from the constructor, so adding or
    // reordering constructor parameters only needs a matching number of `get()` calls, provided
    // every type is registered.
    single<ProviderViewManager> {
      ProviderViewManagerImpl(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
      )
    }

    single<ProjectViewManager> {
      // Captures the Koin scope so the object's methods can resolve dependencies later, at call
      // time; each call builds a new list view model and nothing is cached.
      val parentScope = this

      object : ProjectViewManager {
        /**
         * The `named("local")` qualifier picks the local variant of the two qualified
         * dependencies; the final `true` is the local flag, which `remoteProjectList` sets to
         * `false`.
         */
        override fun localProjectList(): ProjectListViewModel = ProjectListViewModelImpl(
          DevEnvironmentId.local,
          parentScope.get(named("local")),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(named("local")),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get<I18nManager>().state,
          true,
        )

        /**
         * The remote variants receive `devEnvironmentId` as a parameter, so each call resolves
         * them for that specific environment and not for a shared one.
         */
        override fun remoteProjectList(devEnvironmentId: DevEnvironmentId): ProjectListViewModel = ProjectListViewModelImpl(
          devEnvironmentId,
          parentScope.get(named("remote")) { parametersOf(devEnvironmentId) },
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(named("remote")) { parametersOf(devEnvironmentId) },
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get<I18nManager>().state,
          false,
        )

        /**
         * The UI scope comes from the caller, not the container, so the view model's coroutines
         * live in the scope of whoever asked for it.
         */
        override fun recentProjects(uiCoroutineScope: CoroutineScope): RecentsViewModel = RecentsViewModelImpl(
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          parentScope.get(),
          uiCoroutineScope,
          parentScope.get(),
          parentScope.get(),
        )
      }
    }

    // Receives only the `state` of `I18nManager`, not the manager itself; `ProviderViewManager` is
    // named explicitly and resolves to the singleton defined above.
    single<ToolViewManager> {
      ToolViewManagerImpl(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get<I18nManager>().state,
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get<ProviderViewManager>(),
      )
    }

    single<SafeProjectLauncher> {
      SafeProjectLauncherImpl(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
      )
    }

    // new() resolves each constructor argument by type and builds a new instance on each
    // request.
    factory<LeftoverIDEDirectoriesViewModel> { new(::LocalLeftoverIDEDirectoriesViewModel) }
    // Has no dependencies, and because it is a factory each request yields a fresh, unshared
    // instance.
    factory { ThirdPartyLibrariesViewModel() }
    // Unlike the surrounding view models, this is a `single`, so every consumer shares one dialog
    // instance.
    single { ToolInstallationDialog(get(), get(), get<I18nManager>().state) }

    factory<FrontendToolCleanupViewModel> {
      FrontendToolCleanupViewModelImpl(
        get(),
        get(),
        get(),
        get(),
      )
    }

    // A factory, so each `selfUpdateViewModel()` call from ToolboxAppViewManager gets its own
    // instance.
    factory<SelfUpdateViewModel> {
      LocalSelfUpdateViewModel(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
      )
    }

    factory<MainMenuViewModel> {
      MainMenuViewModelImpl(
        get(),
        get(),
      )
    }

    factory<ToolboxVersionUpdateDialogViewModel> {
      ToolboxVersionUpdateDialogViewModel(
        get(),
        get(),
        get(),
        get<I18nManager>().state,
      )
    }

    factory<EnterpriseLicenseLimitDialogViewModel> {
      EnterpriseLicenseLimitDialogViewModel(
        get(),
        get(),
      )
    }

    // Reads the String and Boolean passed by `joinEnterprise` by type; the caller's CoroutineScope
    // is never read here, so it reaches a dependency only through `get { parameters }`, which
    // forwards the same holder.
    factory<JoinEnterpriseViewModel> { parameters ->
      JoinEnterpriseViewModel(
        parameters.get<String>(),
        parameters.get<Boolean>(),
        get(),
        get(),
        get(),
        get { parameters },
        get(),
        get(),
      )
    }

    factory<EndUserAgreementViewModel> {
      EndUserAgreementViewModelImpl(
        get(),
        get(),
      )
    }

    // Values are taken from the holder by type, so the Boolean, CoroutineScope and `() -> Unit`
    // passed by `onboarding` must stay distinct types; two dependencies get the whole holder
    // forwarded.
    factory<OnboardingViewModel> { parameters ->
      OnboardingViewModelImpl(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        parameters.get<Boolean>(),
        get(),
        get(),
        parameters.get<CoroutineScope>(),
        get { parameters },
        get { parameters },
        parameters.get<() -> Unit>(),
      )
    }

    // Takes the tab-change callback from `mainTabsViewModel`; the view model is given the callback
    // to call, and the caller decides what happens on a tab change.
    factory<MainTabsViewModel> { parameters ->
      MainTabsViewModel(
        get(),
        parameters.get<(Tab) -> Unit>(),
      )
    }

    factory<JBAccountViewModel> {
      JBAccountViewModelImpl(
        get(),
        get(),
      )
    }

    // Almost every method here resolves a type defined above as a `factory`, so each call returns
    // a new instance; `settingsViewModel` resolves from the included settings module instead.
    single<ToolboxAppViewManager> {
      val parentScope = this

      object : ToolboxAppViewManager {
        /**
         * The three arguments are packed in the order they are declared, but the factory reads the
         * scope, flag and callback by type, so their order here is not what matches them up.
         */
        override fun onboarding(coroutineScope: CoroutineScope, isEnterpriseBlockedScreen: Boolean, postOnboardingAction: () -> Unit): OnboardingViewModel = parentScope.get {
          parametersOf(
            coroutineScope,
            isEnterpriseBlockedScreen,
            postOnboardingAction,
          )
        }

        override fun endUserAgreement(): EndUserAgreementViewModel = parentScope.get()

        override fun selfUpdateViewModel(): SelfUpdateViewModel = parentScope.get()

        override fun mainMenuViewModel(): MainMenuViewModel = parentScope.get()

        override fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel = parentScope.get { parametersOf(coroutineScope) }

        override fun jbAccountViewModel(): JBAccountViewModel = parentScope.get()

        override fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel = parentScope.get()

        override fun frontendToolsCleanup(): FrontendToolCleanupViewModel = parentScope.get()

        override fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel = parentScope.get()

        override fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel = parentScope.get()

        /**
         * `uiCoroutineScope` is packed with the other two arguments, so it reaches only the
         * dependency that receives the forwarded holder.
         */
        override fun joinEnterprise(configURL: String, cwmConnectionAfter: Boolean, uiCoroutineScope: CoroutineScope): JoinEnterpriseViewModel = parentScope.get {
          parametersOf(
            configURL,
            cwmConnectionAfter,
            uiCoroutineScope,
          )
        }

        override fun mainTabsViewModel(onTabChanged: (Tab) -> Unit): MainTabsViewModel = parentScope.get { parametersOf(onTabChanged) }
      }
    }

    single<EnvironmentViewManagerFactory> {
      EnvironmentViewManagerFactoryImpl(
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get(),
        get<I18nManager>().state,
        get(),
        get(),
        get(),
        get(),
      )
    }

    // Registered under the concrete type and also bound to DialogManager, so requests for either
    // type get the same single instance.
    single<DialogManagerImpl> {
      DialogManagerImpl(
        get(),
        get(),
      )
    }.bind<DialogManager>()

    single<WelcomeScreenManager> {
      // `getAll` collects every registered ToolWelcomeScreenHelper into a list, which is empty
      // when none are defined, and does not fail the way a single `get()` would.
      WelcomeScreenManagerImpl(
        get(),
        get(),
        getAll<ToolWelcomeScreenHelper>(),
        get(),
      )
    }
  }
