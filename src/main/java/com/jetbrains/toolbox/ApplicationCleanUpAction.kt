package com.jetbrains.toolbox
