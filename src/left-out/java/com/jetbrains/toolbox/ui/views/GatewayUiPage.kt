package com.jetbrains.toolbox.ui.views

// The part of GatewayUiPage left out: another program's panel (activation status, loading and page views) that
// the form page of this program does not have; GatewayUiPage lays out the form's own parts instead.
/*
    GatewayUiForm(viewModel, error, onClose, panel = {
        Column(
            modifier = contentModifier.fillMaxSize().padding(padding3),
            verticalArrangement = Arrangement.spacedBy(unit1)
        ) {

            val status by state.activationStatus.collectAsState()
            // The status is bound to s so each branch gets the smart-cast subtype, which the
            // loading view needs.
            when (val s = status) {
                is ActivationStatus.NotActivated -> {
                    IndicatorAndTitle(IconButtonIndicator(
                        resource = "raw:providers/gateway/assets/icons/chip.svg",
                        viewModel = state.zkvm,
                        tooltipModifier = Modifier.alignByBaseline(),
                    ),"zkVM Management"
                    )

                        wrapActionButton(state.actionsList)
                }

                is ActivationStatus.Loading -> {

                   showLoading(s)

                }

                is ActivationStatus.Activated -> {
                    showPage(
                        defaultViewModel = (viewModel as? GatewayUiPageViewModel)?.defaultViewModel?.value,
                        pagesMap = viewModel?.pagesMap ?: emptyMap()
                    )
                }
            }
        }

    })
*/
