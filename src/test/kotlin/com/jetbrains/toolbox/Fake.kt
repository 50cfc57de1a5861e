package com.jetbrains.toolbox

import java.lang.reflect.Proxy

/**
 * A test double of the interface [T]: a member named in [answers] gives that answer, any other goes to [otherwise]
 * with its arguments (by default the call fails; null from [otherwise] gives false where a boolean is due).
 */
inline fun <reified T : Any> fake(
    vararg answers: Pair<String, Any?>,
    crossinline otherwise: (String, Array<out Any?>) -> Any? = { name, _ -> error("unexpected call $name") },
): T {
    val byName = answers.toMap()
    return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
            in byName -> byName[method.name]
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> T::class.java.simpleName
            else -> otherwise(method.name, args ?: emptyArray()) ?: false.takeIf { method.returnType == java.lang.Boolean.TYPE }
        }
    } as T
}
