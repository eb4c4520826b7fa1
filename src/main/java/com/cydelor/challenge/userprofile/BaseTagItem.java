/*
 * A serializable tag with an id, a name and a selection flag, whose equality depends only on the
 * name compared without case.
 */
package com.cydelor.challenge.userprofile;

import java.io.Serializable;

public class BaseTagItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public int      id;
    public String   name;
    public boolean isSelected;

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        else {
            String name1 = name.toLowerCase();
            String name2 = ((BaseTagItem) obj).name.toLowerCase();
            return name1.equals(name2);
        }
    }
}
