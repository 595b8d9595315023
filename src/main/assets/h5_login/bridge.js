// Calls a Java handler of BridgeWebView by name; its answer (Result JSON) comes back to cb.
(function () {
    var callbacks = {};
    var seq = 0;
    window.YHBridgeCallback = function (id, answer) {
        var cb = callbacks[id];
        delete callbacks[id];
        if (cb) {
            cb(JSON.parse(answer));
        }
    };
    window.callHandler = function (name, data, cb) {
        var id = "cb" + (++seq);
        callbacks[id] = cb;
        YHBridge.send(name, JSON.stringify(data), id);
    };
    window.showMsg = function (result) {
        document.getElementById("msg").textContent = result.msg || "";
    };
    window.phone = function () {
        return document.getElementById("phone").value;
    };
    window.code = function () {
        return document.getElementById("code").value;
    };
})();
