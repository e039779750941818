package com.selnebex.reactlibrary;

public final class R {

    private R() {}

}
