/*
 * Plain chat-member data: stores keep it under id, and getKey() tells members apart by globalId.
 */
package data;

import entity.ModelData;

public class ChatMemberData implements ModelData {
    public String id;
    public String globalId;
    public String name;
    public String group;

    /** "group|id", or null without an id. */
    public static String makeGlobalId(String id, String group) {
        // A null group still concatenates, so id "7" with no group gives "null|7".
        return id != null ? group + "|" + id : null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getKey() {
        return globalId;
    }
}
