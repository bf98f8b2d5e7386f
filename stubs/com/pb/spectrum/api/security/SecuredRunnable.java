// Stand-in for the server's security API.
package com.pb.spectrum.api.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SecuredRunnable {
}
