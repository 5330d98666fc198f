/*
 * Stand-in for JSONPath 0.8.0 (the original is not published in the form ProtoSD loads):
 * jsonPath(obj, expr) returns an array of the values that the expression selects, or false when
 * it selects none. Supported: $, .name, ['name'], [n], [*], .*, .., [a,b], [start:end:step],
 * [(expr)] and [?(expr)], where @ stands for the value at hand and expr is JavaScript.
 */
function jsonPath(obj, expr) {
    var result = [];

    function evaluate(code, value) {
        try {
            return new Function("_v", "return " + code.replace(/@/g, "_v"))(value);
        } catch (e) {
            if (e instanceof SyntaxError) throw e;
            return false;
        }
    }

    function segments(path) {
        var out = [], i = path.charAt(0) === "$" ? 1 : 0;
        while (i < path.length) {
            if (path.substr(i, 2) === "..") {
                out.push("..");
                i += 2;
            } else if (path.charAt(i) === ".") {
                i++;
            } else if (path.charAt(i) === "[") {
                var depth = 0, j = i;
                do {
                    var c = path.charAt(j++);
                    if (c === "[" || c === "(") depth++;
                    if (c === "]" || c === ")") depth--;
                } while (depth > 0 && j < path.length);
                out.push(path.substring(i + 1, j - 1).replace(/^'(.*)'$/, "$1"));
                i = j;
            } else {
                var end = path.slice(i).search(/[.\[]/);
                end = end < 0 ? path.length : i + end;
                out.push(path.substring(i, end));
                i = end;
            }
        }
        return out;
    }

    function keys(value) {
        var list = [];
        for (var key in value) if (Object.prototype.hasOwnProperty.call(value, key)) list.push(key);
        return list;
    }

    function walk(path, value) {
        if (!path.length) {
            result.push(value);
            return;
        }
        if (value === null || typeof value !== "object") return;
        var seg = path[0], rest = path.slice(1), all = keys(value), i, m;
        if (seg === "*") {
            for (i = 0; i < all.length; i++) walk(rest, value[all[i]]);
        } else if (seg === "..") {
            walk(rest, value);
            for (i = 0; i < all.length; i++) walk(path, value[all[i]]);
        } else if (/^\?\(.*\)$/.test(seg)) {
            for (i = 0; i < all.length; i++)
                if (evaluate(seg.slice(2, -1), value[all[i]])) walk(rest, value[all[i]]);
        } else if (/^\(.*\)$/.test(seg)) {
            walk([String(evaluate(seg.slice(1, -1), value))].concat(rest), value);
        } else if (seg.indexOf(",") >= 0) {
            var names = seg.split(",");
            for (i = 0; i < names.length; i++) walk([names[i].replace(/^\s*'?|'?\s*$/g, "")].concat(rest), value);
        } else if ((m = /^(-?\d*):(-?\d*)(?::(-?\d*))?$/.exec(seg)) && value instanceof Array) {
            var len = value.length, step = m[3] ? parseInt(m[3], 10) : 1;
            var start = m[1] ? parseInt(m[1], 10) : 0, stop = m[2] ? parseInt(m[2], 10) : len;
            start = start < 0 ? Math.max(0, start + len) : Math.min(len, start);
            stop = stop < 0 ? Math.max(0, stop + len) : Math.min(len, stop);
            for (i = start; i < stop; i += step) walk(rest, value[i]);
        } else if (Object.prototype.hasOwnProperty.call(value, seg)) {
            walk(rest, value[seg]);
        }
    }

    if (obj !== undefined && obj !== null && expr) walk(segments(String(expr)), obj);
    return result.length ? result : false;
}
