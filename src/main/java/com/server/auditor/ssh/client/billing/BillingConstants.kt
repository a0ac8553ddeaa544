package com.server.auditor.ssh.client.billing

object BillingConstants {
    const val DEFAULT_SKU = "premium_monthly"
}
