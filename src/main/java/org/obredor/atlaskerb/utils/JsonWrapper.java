/*
 * Reads and writes the plug-in's stored objects as JSON through one shared, configured mapper;
 * both methods wrap I/O errors in UncheckedIOException.
 */
package org.obredor.atlaskerb.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.*;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.*;
import java.net.URI;

import org.springframework.stereotype.Component;

// The plug-in's JSON: objects are read and written by their fields.
@Component
public class JsonWrapper {
  /**
   * Java time values are written as ISO text, not numbers, and getters are ignored, so methods
   * such as getKind or isSaml never become properties.
   */
  private final ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule())
      .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
      .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
      .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

  public <T> T read(URI uri, Class<T> type) {
    try {
      // Going through a URL lets the same call read a file: URI or an http(s) address.
      return mapper.readValue(uri.toURL(), type);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void write(File file, Object value) {
    try {
      mapper.writerWithDefaultPrettyPrinter().writeValue(file, value);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
