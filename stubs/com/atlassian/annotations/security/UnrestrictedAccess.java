// Stand-in for Atlassian's annotations.
package com.atlassian.annotations.security;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnrestrictedAccess {
}
