// Stand-in for the Fortumo SDK's Action: a step queued when a carrier-billing SMS arrives, with its parameters.
package mp.lib.model;

import java.util.ArrayList;
import java.util.List;

public class Action {

    private final List<Parameter> parameters = new ArrayList<>();

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    public static class Parameter {
        final String name;
        final String value;
        final boolean encode;

        public Parameter(String name, String value, boolean encode) {
            this.name = name;
            this.value = value;
            this.encode = encode;
        }
    }
}
