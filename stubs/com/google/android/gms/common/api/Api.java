// Stand-in for Google Play services' API key (sign-in not rebuilt here): names an API a client adds.
package com.google.android.gms.common.api;

public final class Api<O> {
}
