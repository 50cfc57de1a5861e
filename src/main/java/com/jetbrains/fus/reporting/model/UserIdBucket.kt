package com.jetbrains.fus.reporting.model

/**
 * The bucket (0..255) a device id falls in. The statistics server uses buckets to sample devices, so the same id must
 * always give the same bucket.
 */
fun String.userIdToBucket(): Int = Math.floorMod(fold(0) { hash, c -> 31 * hash + c.code }, 256)
