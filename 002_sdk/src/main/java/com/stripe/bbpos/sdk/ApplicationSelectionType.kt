/*
 * Defines a proto3 enum of application selection modes, mapping wire integers 0 to 3 to constants,
 * with ADAPTER using fromValue to decode them.
 */
package com.stripe.bbpos.sdk

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

@Suppress("DEPRECATION")
enum class ApplicationSelectionType(override val value: Int) : WireEnum {
  APPLICATION_SELECTION_TYPE_UNKNOWN(0),

  AUTO(1),

  MANUAL(2),

  FLEXIBLE(3);

  companion object {
    /**
     * The UNKNOWN constant passed here is the proto3 default value, the one for wire value 0.
     */
    @JvmField
    val ADAPTER: ProtoAdapter<ApplicationSelectionType> = object : EnumAdapter<ApplicationSelectionType>(
        ApplicationSelectionType::class,
        Syntax.PROTO_3,
        APPLICATION_SELECTION_TYPE_UNKNOWN
    ) {
      override fun fromValue(value: Int) = ApplicationSelectionType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(value: Int): ApplicationSelectionType? = when (value) {
      0 -> APPLICATION_SELECTION_TYPE_UNKNOWN
      1 -> AUTO
      2 -> MANUAL
      3 -> FLEXIBLE
      else -> null
    }
  }
}
