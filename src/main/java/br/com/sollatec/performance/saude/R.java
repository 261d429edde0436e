package br.com.sollatec.performance.saude;

public final class R {
    private R() {}
}
