/*
 * Base type of stored connector directories; the JSON property "kind" picks the subclass, so
 * "azure" becomes an AzureDirectory.
 */
package org.obredor.atlaskerb.connector.model;

import com.fasterxml.jackson.annotation.*;

import org.obredor.atlaskerb.connector.azure.AzureDirectory;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes(@JsonSubTypes.Type(value = AzureDirectory.class, name = AzureDirectory.KIND))
public abstract class Directory {
  private long id;

  public long getId() {
    return id;
  }

  public abstract String getKind();
}
