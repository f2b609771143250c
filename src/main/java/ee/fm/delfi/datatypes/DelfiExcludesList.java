/*
 * String list that reports whether any entry occurs inside a given string; an empty list never
 * matches.
 */
package ee.fm.delfi.datatypes;

import java.util.ArrayList;

public class DelfiExcludesList extends ArrayList<String> {

    public boolean containsPartOf(String str) {
        for(String s : this) {
            if(str.contains(s)) {
                return true;
            }
        }
        
        return false;
    }

}
