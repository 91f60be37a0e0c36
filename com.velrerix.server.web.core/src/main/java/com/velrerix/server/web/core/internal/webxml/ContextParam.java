/*
 * A context-param entry whose equality and hash use only the name and ignore the value. Two params
 * with the same name but different values are therefore equal, and a HashSet keeps only the first
 * one added.
 */
package com.velrerix.server.web.core.internal.webxml;

class ContextParam extends AbstractParam {
    
    protected static final String CONTEXT_PARAM_ELEMENT = "context-param";

    public ContextParam(String paramName, String paramValue) {
        super(paramName, paramValue);
    }

    @Override
    protected String getElementName() {
        return CONTEXT_PARAM_ELEMENT;
    }
    
    /**
     * Hashes the name alone with the usual 31-based scheme, which keeps it consistent with equals;
     * a null name yields 31 * 1 + 0 = 31.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getName() == null) ? 0 : getName().hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so an instance of a subclass never equals a ContextParam.
        if (getClass() != obj.getClass())
            return false;
        ContextParam other = (ContextParam)obj;
        // Two params with null names count as equal.
        if (getName() == null) {
            if (other.getName() != null)
                return false;
        } else if (!getName().equals(other.getName()))
            return false;
        return true;
    }
    
}
