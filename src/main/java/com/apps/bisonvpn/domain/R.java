package com.apps.bisonvpn.domain;

public final class R {
    private R() {}
}
