package mil.bravinix.nrl.protosd.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.script.ScriptException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Goessner-style JSONPath queries on JSON text, run in Rhino with the scripts json.js and
 * jsonpath-0.8.0.js from the class path. Scripts get no access to Java classes.
 */
public class JSONPath {

    private static final String[] SCRIPTS = { "json.js", "jsonpath-0.8.0.js" };

    /**
     * @return the JSON text of the matched values, or "false" when nothing matches or json is
     *         null
     * @throws ScriptException when the path or the JSON cannot be read
     */
    public static String matches(String jsonPathExpr, String json) throws ScriptException {
        if (json == null) {
            return "false";
        }
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setClassShutter(fullClassName -> false);
            Scriptable scope = cx.initStandardObjects();
            for (String script : SCRIPTS) {
                try (Reader reader = new InputStreamReader(JSONPath.class.getResourceAsStream("/" + script), StandardCharsets.UTF_8)) {
                    cx.evaluateReader(scope, reader, script, 1, null);
                }
            }
            ScriptableObject.putProperty(scope, "jsonPathNeedle", jsonPathExpr);
            ScriptableObject.putProperty(scope, "haystackJson", json);
            Object result = cx.evaluateString(scope,
                    "jsonPath(haystackJson.parseJSON(), jsonPathNeedle).toJSONString()", "JSONPath", 1, null);
            return Context.toString(result);
        } catch (RhinoException | IOException e) {
            throw new ScriptException(e.getMessage());
        } finally {
            Context.exit();
        }
    }
}
