package com.jetbrains.toolbox.patronus.entity

/** The state of a robot, of one of its checks, or of one attempt of a check. */
enum class PatronusRobotCheckAttemptEntityStatus { RUNNING, SUCCESS, FAILURE, CANCELED }
