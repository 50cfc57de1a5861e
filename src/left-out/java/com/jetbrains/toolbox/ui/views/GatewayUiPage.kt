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

// Another version's body of GatewayUiFormField, by a field type this program's fields do not have; the kept
// GatewayUiFormField draws GatewayUiFormFieldBody.
/*
    when (field.type) {
      UiField.Type.UriField -> {
        // No submit handler here, so pressing enter in this field does not submit the form.
        URIField(label = field.label, state = field.state, onSubmit = null, modifier = Modifier)
      }
      UiField.Type.TextField -> {
        TextField(label = field.label, state = field.state, valueCallback = field.valueCallback)
      }
      UiField.Type.PasswordField -> {
        PasswordField(label = field.label, state = field.state, valueCallback = field.valueCallback)
      }
      UiField.Type.CheckBoxField -> {
        CheckBoxField(value = field.state, label = field.label)
      }
      else -> {
        // Any field type without a branch here throws IllegalStateException while composing, so a
        // new UiField.Type needs its own case or the page fails as soon as such a field is shown.
        error("Unsupported field type.")
      }
    }
*/
