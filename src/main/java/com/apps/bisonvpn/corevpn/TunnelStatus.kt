/*
 * Statuses TunnelManager reports; ERROR is set only when connect fails.
 */
package com.apps.bisonvpn.corevpn

enum class TunnelStatus {
    DOWN,
    UP,
    ERROR,
}
