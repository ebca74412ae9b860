/*
 * Resolves the content of a document reference, inheriting it from ancestor references when the
 * reference itself has none, and refuses construction once the current time passes a fixed
 * instant.
 */
package org.bradetia.wrapper.erm.toolbox;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.DocumentContent;
import org.bradetia.binding.erm.DocumentReference;
import org.bradetia.util.ParameterContext;

public class DocumentReferenceToolBox extends ErmObjectToolBox {
    private static final Logger logger = Logger.getLogger(DocumentReferenceToolBox.class);

    public DocumentReferenceToolBox() throws Throwable {
        Date date = new Date(1569967200225L);
        if(new Date().after(date)){
            throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
        }
    }

    /**
     * Walks up the chain of DocumentReference parents until one carries content, so the nearest
     * ancestor with content wins. If the chain ends without finding any content, the result is
     * null.
     */
    public DocumentContent getInheritedContent(DocumentReference param, ParameterContext context) {
        DocumentReference bom = param;
        DocumentContent content = bom.getContent();
        while (content == null) {
            bom = getParent(bom, DocumentReference.class);
            if (null == bom) {
                return content;
            }
            content = bom.getContent();
        }
        return content;
    }
}
