package com.stripe.jvmcore.client

// Reads an Android system property, falling back to JVM system properties off Android.
// Returns null when the property is unset or empty.
@Suppress("TooGenericExceptionCaught")
private fun getSystemProperty(key: String): String? =
    try {
        val clazz = Class.forName("android.os.SystemProperties")
        clazz.getMethod("get", String::class.java, String::class.java).run {
            isAccessible = true
            // Static method, so the receiver argument is ignored; a null result becomes empty,
            // then null below.
            invoke(clazz, key, null)?.toString().orEmpty()
        }
    } catch (e: ClassNotFoundException) {
        System.getProperty(key, "")
    }.takeIf { it.isNotEmpty() }
