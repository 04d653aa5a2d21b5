package com.apps.bisonvpn.corevpn;

public final class R {
    private R() {}
}
