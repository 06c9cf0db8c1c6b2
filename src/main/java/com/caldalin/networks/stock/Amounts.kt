/*
 * Formats stock amounts as plain numbers.
 */
package com.caldalin.networks.stock

import java.math.BigDecimal

/** The plain form of an amount: no grouping, no trailing zeros (`1500.50` → `1500.5`). */
fun formatAmount(value: BigDecimal): String? =
    value.stripTrailingZeros().toPlainString()
