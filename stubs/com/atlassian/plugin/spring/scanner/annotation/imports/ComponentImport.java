// Stand-in for Atlassian Spring Scanner.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
