package org.bradetia.binding.erm;

/**
 * A reference to a document.
 */
public interface DocumentReference extends ErmObject {
    DocumentContent getContent();

    void setId(String id);

    void setUri(String uri);

    void setTitle(String title);

    void setRevision(String revision);

    void setRole(String role);

    void setPortionId(String portionId);

    void setDistributionDate(String distributionDate);
}
