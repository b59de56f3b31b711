package com.ixvobex.smartphone_key;

public final class BuildConfig {
}
