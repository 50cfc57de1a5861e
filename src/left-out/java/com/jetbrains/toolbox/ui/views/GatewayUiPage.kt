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

// Another version's form-field bodies (text buttons and clickable rows, a section with a composable body, a
// dropdown of another UI kit); the form page draws these fields with this program's kit.
@Composable
private fun CallToAction(field: CallToActionField) {
    // Both states are collected so the button label and its click handler update when the field
    // changes.
    val text = field.textState.collectAsState()
        val action = field.actionState.collectAsState()
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        TextButton(
            onClick = action.value,
            modifier = Modifier.padding(horizontal = unit3, vertical = unit2),
           ) {
            Text(text.value)
        }
    }
}

@Composable
private fun RowGroup(rowFields: Array<RowGroup.RowField>) {
    // FlowRow wraps fields onto new lines when they do not fit, with 1 unit between items and 0.75
    // unit between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalArrangement = Arrangement.spacedBy(0.75.unit),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        rowFields.forEach { row ->
            val text = row.textState.collectAsState()
            if (row.clickAction != null) {
                // Keyed on the row's action, so this slot follows the current action for the
                // row.
                val clickAction = remember(row.clickAction) { mutableStateOf(row.clickAction) }
                // Only a ClickableRowFieldAction is drawn as a clickable field.
                when (clickAction.value) {
                    is ClickableRowFieldAction -> ClickableField(isEnabled = row.isEnabled, onClick = { clickAction.value?.invoke() }) {
                        Text(
                            text.value,
                            color = if (row.isEnabled) MaterialTheme.colors.onBackground.copy(alpha = 0.8f) else MaterialTheme.colors.primary.disabledAsContentColor()
                        )
                    }
                }

            } else {
                // Rows without a click action use the same enabled and disabled colours as
                // clickable ones.
                Text(
                    text.value,
                    color = if (row.isEnabled) {
                        MaterialTheme.colors.onBackground.copy(alpha = 0.8f)
                    } else {
                        MaterialTheme.colors.primary.disabledAsContentColor()
                    }
                )
            }
        }
    }
}

/**
 * Collapsible section whose title, expanded flag and body all follow the flows exposed by the
 * field.
 */
@Composable
private fun Section(
    field: SectionField,
) {
    val expandedValueState = field.expandedState.collectAsState()
    val contentState = field.contentState.collectAsState()
    val titleState = field.titleState.collectAsState()

    val expanded by expandedValueState
    val title by titleState
    CollapsibleColumn(
        header = {
            Text(title)
        },
        title = title,
        modifier = Modifier.offset(x = (-1).unit),
        expanded = expanded,
        onExpandedChange = remember(field, expandedValueState) { { field.expandedState.value = !expanded } },
        headerContentPadding = PaddingValues(1.unit, 1.unit),
        color = LocalContentColor.current,
        arrowModifier = Modifier.offset(x = 1.unit),
        content = {
            val content by contentState
            content()
        },
    )
}

/**
 * Read-only combo box: tapping the field or its arrow opens a menu of options, optionally narrowed
 * by a filter text field. Picking an item passes its value to setValue.
 */
@Composable
fun <T> DropdownField(
  labelText: LocalizableString,
  selectedItemIcon: (@Composable (Modifier) -> Unit)?,
  options: List<ComboBoxField.LabelledValue<out T>>,
  filterOptions: ComboBoxField.FilterOptions? = null,
  fieldModifiers: List<FieldModifier>,
  value: T,
  setValue: (T) -> Unit,
) {
  val windowInfo = LocalWindowInfo.current
  val density = LocalDensity.current
  val i18n = localI18n.current

  // False when the current value matches no option. This only drives the warning at the end;
  // rendering continues either way.
  val allowRenderSelect = options.any { it.value == value }

  val focusRequester = remember { FocusRequester() }
  val maxDropdownHeight = remember { mutableStateOf(0.dp) }
  val expanded = remember { mutableStateOf(false) }
  val filter = remember { mutableStateOf(TextFieldValue("")) }
  // Case-insensitive substring match on the localized label. An empty filter keeps every option.
  // The list is recomputed on each recomposition.
  val filteredItems = options.filter {
    localize(it.label, i18n).contains(filter.value.text, ignoreCase = true)
  }

  // Only the first error modifier is shown. Any Disabled modifier disables the whole field.
  val errorState = fieldModifiers.firstOrNull { it.isError() }
  val enabled = fieldModifiers.filterIsInstance<FieldModifier.Disabled>().isEmpty()
  FlowRow(horizontalArrangement = Arrangement.spacedBy(1.unit),
          content = {
            val textFieldModifier = Modifier
              .fillMaxWidth()
              .pointerInput(Unit) {
                // Press opens the menu. Release is consumed, so handlers that check consumption
                // ignore that tap.
                awaitPointerEventScope {
                  while (true) {
                    val event = awaitPointerEvent()
                    when (event.type) {
                      PointerEventType.Press -> expanded.value = true
                      PointerEventType.Release -> event.changes.forEach(PointerInputChange::consume)
                    }
                  }
                }
              }
            val textFieldModifierArrow = Modifier
              .fillMaxWidth()
              .pointerInput(Unit) {
                // Same handling for the arrow icon, so tapping the chevron also opens the menu.
                awaitPointerEventScope {
                  while (true) {
                    val event = awaitPointerEvent()
                    when (event.type) {
                      PointerEventType.Press -> expanded.value = true
                      PointerEventType.Release -> event.changes.forEach(PointerInputChange::consume)
                    }
                  }
                }
              }.padding(end = 6.unit)
            val maxMenuWidth = fieldModifiers.mapNotNull { modifier ->
              if (modifier is FieldModifier.MaxMenuWidth) modifier.width
              else null
            }.minOrNull() ?: with(density) { Int.MAX_VALUE.toDp() }

            MinimumValidationFlowRowItem(errorState = errorState) {
              TextFieldWithErrorByState(
                label = { Text(localize(labelText, i18n)) },
                value = value?.let { value -> options.firstOrNull { it.value == value } }?.let {
                  if (enabled) {
                    TextFieldValue(localize(it.label, i18n))
                  } else null
                } ?: TextFieldValue(),
                onValueChange = {},
                modifier = if (enabled) textFieldModifier else Modifier,
                enabled = enabled,
                failed = errorState != null,
                failedErrorMessage = errorState?.message ?: "",
                isError = errorState?.isError() ?: false,
                fieldSize = FieldSize.Default,
                fontStyleSettings = FontStyleSettings.TextStyle,
                maxWidth = maxMenuWidth,
                leadingIcon = selectedItemIcon,
                maxMenuHeight = if (selectedItemIcon == null) maxDropdownHeight.value - 26.unit else maxDropdownHeight.value - 26.unit - 8.unit,
                trailingIcon = {
                  WithContentColor(CrystalPalette.surface.onSurface) {
                    Icon(
                      key = if (expanded.value) AllIconsKeys.General.ChevronUp else AllIconsKeys.General.ChevronDown,
                      contentDescription = null,
                      modifier = textFieldModifierArrow.size(16.unit)
                    )
                  }
                },
                keyboardOptions = if (filterOptions == null) {
                  // Without a filter the main field uses IME action Go. Capitalization is forced
                  // to None in both branches.
                  KeyboardOptions(autoCorrect = true,
                                  keyboardType = KeyboardType.Text,
                                  imeAction = ImeAction.Go)
                } else {
                  KeyboardOptions.Default
                }.copy(
                  capitalization = KeyboardCapitalization.None
                ),
                visualTransformation = if (enabled) filterOptions?.visualTransformation ?: VisualTransformation.None else VisualTransformation.None,
                decorated = errorState == null
              )
            }
            DropdownMenu(
              expanded = expanded.value && enabled,
              onDismissRequest = {
                expanded.value = false
                filter.value = TextFieldValue("")
              },
              modifier = Modifier
                .width(maxMenuWidth)
                .heightIn(max = maxDropdownHeight.value)) {
              // The filter field exists only when filterOptions is given. It carries the focus
              // requester measured below.
              filterOptions?.let { filterOptions ->
                TextFieldWithErrorByState(label = { Text(localize(filterOptions.labelText, i18n)) },
                                          value = filter.value,
                                          onValueChange = { value ->
                                            filter.value = value
                                          },
                                          Modifier
                                            .fillMaxWidth()
                                            .padding(4.unit)
                                            .focusRequester(focusRequester)
                                            .scrollable(rememberScrollState(), Orientation.Vertical),
                                          trailingIcon = selectedItemIcon ?: {},
                                          fieldSize = FieldSize.Small,
                                          keyboardOptions = filterOptions.filterKeyboardOptions.copy(autoCorrect = false))
              }
              filteredItems.forEach {
                FormattedText(text = it.label,
                              modifier = Modifier
                                .clickable {
                                  // Closing here goes through expanded only; the filter text is
                                  // cleared only in onDismissRequest.
                                  it.value.apply(setValue)
                                  expanded.value = false
                                }
                                .padding(8.unit),
                              fontStyle = FontStyles.text.getValue(fontStyleSettings = FontStyleSettings.Default))
              }
            }
            LaunchedEffect((maxDropdownHeight.value == 0.dp), expanded.value) {
              // The rect comes from the filter field's focus requester. With no rect (for example
              // when filterOptions is null), the height is Int.MAX_VALUE pixels in dp, so it is
              // effectively unbounded. Otherwise the menu fills the space below that field, minus
              // 10 units, but is never shorter than 140 units. At density 2, a 1000 px window and
              // a rect bottom of 300 px give 500dp - 150dp = 350dp, minus 10 units.
              val rect = focusRequester.captureFocusRect()
              if (rect == null) {
                maxDropdownHeight.value = with(density) { Int.MAX_VALUE.toDp() }
              } else {
                maxDropdownHeight.value = (with(density) { windowInfo.containerSize.height.toDp() - rect.bottom.toDp() } - 10.unit).coerceAtLeast(
                  140.unit)
              }
            }
          })
  // Keyed on allowRenderSelect, so the warning is logged when the match state changes, not on
  // every recomposition.
  LaunchedEffect(allowRenderSelect) {
    if (allowRenderSelect.not()) {
      Logger.warn("DropdownField's options contain no element with value '$value'")
    }
  }
}
