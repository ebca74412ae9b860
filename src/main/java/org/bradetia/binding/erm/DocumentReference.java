/*
 * Metadata of a referenced document, held as plain strings, with its content as a separate
 * DocumentContent object, such as a Blob of bytes. Content, author, distribution and portion type
 * have getters only.
 */
package org.bradetia.binding.erm;

/**
 * A reference to a document.
 */
public interface DocumentReference extends ErmObject {
    DocumentContent getContent();

    String getId();

    void setId(String id);

    String getUri();

    void setUri(String uri);

    String getTitle();

    void setTitle(String title);

    String getRevision();

    void setRevision(String revision);

    String getRole();

    void setRole(String role);

    String getAuthorCreator();

    String getDistribution();

    String getDistributionDate();

    void setDistributionDate(String distributionDate);

    String getPortionId();

    void setPortionId(String portionId);

    String getPortionType();
}
