/*
 * Lists the three main screen tabs, each tied to its TabLayout position.
 */
package ru.minovel.vpn

enum class MainScreenTab(val index: Int) {
    VPN(0),
    CHAT(1),
    SETTINGS(2),
}
