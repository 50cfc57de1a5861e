package com.jetbrains.toolbox.ex.compose

// The callers read the unit through its getter's name: getUnit(1) and 1.getUnit() are 1.unit.
fun getUnit(value: Int) = value.unit
fun getUnit(value: Double) = value.unit
fun getUnit(value: Float) = value.unit
@JvmName("unitOf") fun Int.getUnit() = unit
@JvmName("unitOf") fun Double.getUnit() = unit
