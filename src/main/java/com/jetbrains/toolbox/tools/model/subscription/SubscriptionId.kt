package com.jetbrains.toolbox.tools.model.subscription

/** The id of a subscription (a pack of tools sold together) that the tool list offers. */
@JvmInline
value class SubscriptionId(val value: String) {
    override fun toString(): String = value

    companion object {
        /** The subscriptions the program knows. */
        val registry = Registry
    }

    object Registry {
        val APP = SubscriptionId("APP")
        val DUL = SubscriptionId("DUL")
    }
}
