// Stand-in for the maker's security infrastructure (base of its JAAS principals).
package com.talrero.sin.common.jaas.principals;

import java.io.Serializable;
import java.security.Principal;
import java.util.Objects;

/**
 * A named principal; the qualified name adds the directory it came from, when known.
 */
public class WebmethodsPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String qualifiedName;

    public WebmethodsPrincipal() {
    }

    public WebmethodsPrincipal(String name) {
        this.name = name;
    }

    public WebmethodsPrincipal(String name, String qualifiedName) {
        this.name = name;
        this.qualifiedName = qualifiedName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQualifiedName() {
        return qualifiedName != null ? qualifiedName : name;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && Objects.equals(getQualifiedName(), ((WebmethodsPrincipal) o).getQualifiedName());
    }

    public int hashCode() {
        return Objects.hashCode(getQualifiedName());
    }

    public String toString() {
        return getQualifiedName();
    }
}
