package com.caldalin.networks.pos.ui

/**
 * Tabs of the home screen:
 *  • Networks
 *  • Collections
 *  • Account
 */
enum class HomeTab { Networks, Collections, Account }
