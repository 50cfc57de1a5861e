package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.localization.LocalizableString

/** Dialogs that the program's own SSH plugin asks the program for. */
interface InternalDialogService {
    /** Asks whether to add the environment that a link describes. */
    suspend fun showEnvironmentAdditionDialog(host: String, user: String?, port: Int?): Boolean
    suspend fun showAddNewParameterDialog(title: LocalizableString): ParameterResult
}

/** A parameter that the user entered: its namespace and key; null parts were left empty. */
data class ParameterResult(val namespace: String?, val key: String?)
