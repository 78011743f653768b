/*
 * Stand-in for cocos2d's PlistParser (org.cocos2d.utils): hands the parsing on to dd-plist and
 * gives dictionaries back as HashMap<String, Object> and arrays as List, as the callers cast them.
 */
package org.cocos2d.utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlistParser {
    private PlistParser() {
    }

    /** The root must be a dictionary. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> parse(InputStream in) throws Exception {
        return (HashMap<String, Object>) convert(PropertyListParser.parse(in));
    }

    private static Object convert(NSObject object) {
        if (object instanceof NSDictionary) {
            final HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                map.put(entry.getKey(), convert(entry.getValue()));
            }
            return map;
        }
        if (object instanceof NSArray) {
            final List<Object> list = new ArrayList<Object>();
            for (NSObject item : ((NSArray) object).getArray()) {
                list.add(convert(item));
            }
            return list;
        }
        return object.toJavaObject();
    }
}
