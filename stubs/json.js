/*
 * Stand-in for the old json.js that ProtoSD loads beside jsonpath-0.8.0.js (the original is not
 * published in this form): parseJSON on strings and toJSONString on every value, over the
 * engine's own JSON object. Neither method is enumerable, so for-in loops do not see them.
 */
Object.defineProperty(String.prototype, "parseJSON", {
    value: function () { return JSON.parse(String(this)); }
});
Object.defineProperty(Object.prototype, "toJSONString", {
    value: function () { return JSON.stringify(this); }
});
