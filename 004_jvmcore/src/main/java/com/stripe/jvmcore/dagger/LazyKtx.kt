package com.stripe.jvmcore.dagger

import dagger.Lazy

/** A Lazy of [transform] applied to this value; neither is computed before the first get(). */
fun <T, R> Lazy<T>.lazilyMap(transform: (T) -> R): Lazy<R> {
    val mapped = lazy { transform(get()) }
    return Lazy { mapped.value }
}
