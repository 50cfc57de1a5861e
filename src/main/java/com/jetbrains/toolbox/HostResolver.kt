package com.jetbrains.toolbox

/** Registered in the core container; nothing asks it for anything yet. */
class HostResolver
