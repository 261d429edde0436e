package br.com.sollatec.performance.saude;

/** Gerado pelo AGP. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "br.com.sollatec.performance.saude";
    public static final String BUILD_TYPE = "release";
    public static final String API_HOST = "api.example";
    public static final String SUPABASE_HOST = "your-project-ref.supabase.co";
}
