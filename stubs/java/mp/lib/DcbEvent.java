// Stand-in for the Fortumo SDK's DcbEvent: a carrier-billing event matched against incoming SMS.
package mp.lib;

import mp.lib.model.Action;

import java.util.List;

public class DcbEvent {

    private final String type;
    private final String keyword;
    private final String name;
    private final List<Action> actions;

    public DcbEvent(String type, String keyword, String name, List<Action> actions) {
        this.type = type;
        this.keyword = keyword;
        this.name = name;
        this.actions = actions;
    }

    public String getType() {
        return type;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getName() {
        return name;
    }

    public int getActionCount() {
        return actions.size();
    }

    public Action getAction(int index) {
        return actions.get(index);
    }
}
