package com.apps.bisonvpn.contract;

public final class R {
    private R() {}
}
