package org.bradetia.component.document.model;

/**
 * A link element of a {@link Text}: an anchor (the place with that id) and/or a reference to the
 * anchor with the target id; a reference applies to the text item that follows it.
 */
public class TextLink {

    private String anchor;
    private String target;

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public String toString() {
        return (anchor != null ? "[[" + anchor + "]]" : "") + (target != null ? "->" + target : "");
    }
}
