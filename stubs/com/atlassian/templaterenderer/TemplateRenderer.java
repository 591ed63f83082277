// Stand-in for Jira's template renderer: writes the template as it stands.
package com.atlassian.templaterenderer;

import java.io.*;
import java.util.Map;

public class TemplateRenderer {
  public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
    writer.write(new String(getClass().getResourceAsStream("/" + templateName).readAllBytes()));
  }
}
