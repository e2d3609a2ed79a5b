package cn.jalmevex.qingdaofu;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
