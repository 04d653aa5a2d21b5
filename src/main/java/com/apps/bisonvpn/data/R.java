package com.apps.bisonvpn.data;

public final class R {
    private R() {}
}
