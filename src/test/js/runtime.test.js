// Tests of the page runtime, on a small DOM, through a fake nativeUIEngine that answers as
// NativeUIProjection does and a fake Capacitor plugin.
const { test } = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const { JSDOM } = require("jsdom");

const source = fs.readFileSync(path.join(__dirname, "../../main/assets/native-ui-engine.js"), "utf8");
const element = { x: 10, y: 20, left: 10, top: 20, right: 110, bottom: 70, width: 100, height: 50 };

function page(settings = {}, answers = {}) {
  const dom = new JSDOM('<!doctype html><body><div id="native"></div></body>',
    { runScripts: "outside-only", pretendToBeVisual: true, url: "https://localhost/" });
  const { window } = dom;
  window.HTMLImageElement.prototype.decode = () => Promise.resolve();
  window.document.getElementById("native").getBoundingClientRect = () => element;
  const config = {
    runtime: "capacitor", id: "nativeUIabc", plugin: "Example", projectionSelector: "#native",
    captureDelayMs: 0, failedFallback: "web", captureMode: "composited",
    receiveListeners: {
      update: ["changed"], projection: { native: ["toNative"], web: ["toWeb"], none: ["toNone"] }, match: {},
    },
    ...settings,
  };
  const requests = [];
  const errors = [];
  const listeners = {};
  let tokens = 0;
  // Tokens whose copy hides, or may hide, the native views: a placement goes only with one of them.
  const covers = new Set();
  const replies = {
    connect: () => ({ destination: "native" }),
    prepare: () => ({
      token: `token${++tokens}`, reused: false,
      parts: [{ ids: ["view"], url: `file:///cache/t-${tokens}.png`, x: 0, y: 0, width: 124, height: 74,
        anchorBounds: { x: 12, y: 12, width: 100, height: 50 } }],
    }),
    cover: () => ({ shown: true }),
    restore: () => ({ shown: true }),
    values: () => ({ values: { size: 3 } }),
    ...answers,
  };
  window.nativeUIEngine = {
    postMessage(text) {
      const { key, request } = JSON.parse(text);
      assert.match(key, /^nativeUIabc:[a-z0-9]+:\d+$/);
      requests.push(request);
      if (request.action === "cover" || request.action === "prepared") covers.add(request.token);
      const error = request.placement && !covers.has(request.token) ?
        "Native placement token is no longer active" : null;
      if (error) errors.push(error);
      if (request.action === "release") covers.delete(request.token);
      else if (request.action === "reset" || request.action === "visibility") covers.clear();
      const value = error ? {} : replies[request.action]?.(request) ?? {};
      setTimeout(() => window.WebViewNativeUIEngineRuntime.receive(config.id, key, value, error));
    },
  };
  window.Capacitor = {
    Plugins: { Example: { addListener: (name, listener) => {
      listeners[name] = listener;
      return Promise.resolve({ remove: () => delete listeners[name] });
    } } },
    convertFileSrc: url => url.replace("file://", "https://localhost/_capacitor_file_"),
  };
  window.eval(`if (!globalThis.WebViewNativeUIEngineRuntime) { ${source} } ` +
    `WebViewNativeUIEngineRuntime.start(${JSON.stringify(config)}).catch(console.error);`);
  const actions = () => requests.map(request => request.action);
  const request = action => requests.filter(request => request.action === action).at(-1);
  async function settle() {
    let count = -1;
    while (count !== requests.length) {
      count = requests.length;
      await new Promise(resolve => setTimeout(resolve, 150));
    }
  }
  const images = () => [...window.document.querySelectorAll("img")];
  return { window, config, requests, errors, actions, request, listeners, settle, images,
    runtime: window.WebViewNativeUIEngineRuntime };
}

test("connect shows the destination that the native side answers", async () => {
  const { actions, request, settle, listeners } = page();
  await settle();
  assert.deepStrictEqual(actions(), ["connect", "destination"]);
  assert.strictEqual(request("destination").destination, "native");
  assert.deepStrictEqual(Object.keys(listeners).sort(), ["changed", "toNative", "toNone", "toWeb"]);
});

test("to web in COMPOSITED mode places the copy on the element, covers, then paints", async () => {
  const { actions, request, settle, images } = page({}, { connect: () => ({ destination: "web" }) });
  await settle();
  assert.deepStrictEqual(actions(), ["connect", "prepare", "cover", "painted", "destination"]);
  assert.deepStrictEqual(request("prepare").ids, ["view"]);
  assert.strictEqual(request("prepare").revision, 1);
  assert.strictEqual(images()[0].src, "https://localhost/_capacitor_file_/cache/t-1.png");
  assert.strictEqual(images()[0].style.left, "-2px");
  assert.deepStrictEqual(request("cover").parts, [{ ids: ["view"], x: -2, y: 8, width: 124, height: 74 }]);
  assert.strictEqual(request("painted").token, "token1");
  assert.strictEqual(request("destination").destination, "web");
});

test("to web in VIEW mode marks the copy prepared, and a failed capture falls back", async () => {
  const view = page({ captureMode: "view" }, { connect: () => ({ destination: "web" }) });
  await view.settle();
  assert.deepStrictEqual(view.actions(), ["connect", "prepare", "prepared", "cover", "destination"]);

  const failed = page({ failedFallback: "native" },
    { connect: () => ({ destination: "web" }), prepare: () => ({}) });
  await failed.settle();
  assert.deepStrictEqual(failed.actions(), ["connect", "prepare", "destination"]);
  assert.strictEqual(failed.request("destination").destination, "native");
  assert.strictEqual(failed.images().length, 0);
});

test("back to native restores, resumes and releases with the placement", async () => {
  const { actions, request, settle, listeners, images } = page({ placementHandoff: true },
    { connect: () => ({ destination: "web" }) });
  await settle();
  const before = actions().length;
  listeners.toNative({});
  await settle();
  assert.deepStrictEqual(actions().slice(before), ["restore", "resume", "restored", "release", "destination"]);
  const placement = { frame: { x: 10, y: 20, width: 100, height: 50 }, clip: { x: 10, y: 20, width: 100, height: 50 } };
  assert.deepStrictEqual(request("restore").placement, placement);
  assert.deepStrictEqual(request("release"), { action: "release", token: "token1", placement });
  assert.strictEqual(images().length, 0);
  assert.strictEqual(request("destination").destination, "native");
});

test("none hides the native views and removes the copy", async () => {
  const { actions, request, settle, listeners, images } = page({}, { connect: () => ({ destination: "web" }) });
  await settle();
  const before = actions().length;
  listeners.toNone({});
  await settle();
  assert.deepStrictEqual(actions().slice(before), ["visibility", "release", "destination"]);
  assert.strictEqual(request("visibility").visible, false);
  assert.strictEqual(request("destination").destination, "none");
  assert.strictEqual(images().length, 0);
});

test("an update event reports the change, reads the values and takes a new revision", async () => {
  const { window, actions, request, settle, listeners } = page({ values: { size: {} } });
  await settle();
  listeners.changed({});
  await settle();
  listeners.toWeb({});
  await settle();
  assert.deepStrictEqual(actions().slice(0, 5), ["connect", "values", "destination", "change", "values"]);
  assert.strictEqual(request("change").captureOwner, "nativeUIabc");
  assert.strictEqual(request("prepare").revision, 2);
  assert.strictEqual(window.document.getElementById("native").style.getPropertyValue("--size"), "3");
});

test("a precovered drag brings the native views back at the new place", async () => {
  const { runtime, actions, request, settle } = page({ captureMode: "view", placementHandoff: true,
    nativeDragHandoff: true });
  await settle();
  assert.deepStrictEqual(actions(), ["connect", "destination", "prepare", "prepared", "track"]);
  assert.deepStrictEqual(request("track").gesture.viewport, { x: 0, y: 0, width: 1024, height: 768 });
  runtime.receive("nativeUIabc", null, { active: true, precovered: "token1" }, null);
  await settle();
  assert.strictEqual(request("release"), undefined);
  runtime.receive("nativeUIabc", null, { active: false }, null);
  await settle();
  assert.deepStrictEqual(actions().slice(5), ["release", "prepare", "prepared", "track"]);
  assert.strictEqual(request("release").token, "token1");
  assert.deepStrictEqual(request("release").placement.frame, { x: 10, y: 20, width: 100, height: 50 });
});

test("contact brings native back only for the copy that this page shows", async () => {
  const { runtime, actions, settle } = page({}, { connect: () => ({ destination: "web" }) });
  await settle();
  assert.strictEqual(runtime.contact("nativeUIabc", "token9"), false);
  assert.strictEqual(runtime.contact("nativeUIother", "token1"), false);
  const before = actions().length;
  assert.strictEqual(runtime.contact("nativeUIabc", "token1"), true);
  await settle();
  assert.deepStrictEqual(actions().slice(before), ["restore", "resume", "restored", "release", "destination"]);
});

test("hide drops the copy, show brings native back and stop removes the projection", async () => {
  const { runtime, actions, request, settle, listeners, images } = page({},
    { connect: () => ({ destination: "web" }) });
  await settle();
  assert.strictEqual(runtime.hide("nativeUIother"), false);
  assert.strictEqual(runtime.hide("nativeUIabc"), true);
  assert.strictEqual(images().length, 0);
  listeners.toWeb({});
  await settle();
  assert.strictEqual(request("release").token, "token1");
  const before = actions().length;
  runtime.show("nativeUIabc");
  await settle();
  assert.deepStrictEqual(actions().slice(before), ["visibility", "destination"]);
  assert.strictEqual(request("visibility").visible, true);
  runtime.stop("nativeUIabc");
  await settle();
  assert.deepStrictEqual(Object.keys(listeners), []);
  assert.strictEqual(runtime.contact("nativeUIabc", "token1"), false);
});

test("with placement handoff, show after hide makes the native views visible again", async () => {
  const { runtime, actions, request, errors, settle } = page({ placementHandoff: true },
    { connect: () => ({ destination: "web" }) });
  await settle();
  runtime.hide("nativeUIabc");
  const before = actions().length;
  runtime.show("nativeUIabc");
  await settle();
  assert.deepStrictEqual(actions().slice(before), ["visibility", "destination"]);
  assert.deepStrictEqual(request("visibility"), { action: "visibility", visible: true });
  assert.strictEqual(request("destination").destination, "native");
  assert.deepStrictEqual(errors, []);
});

test("native asked for while the element is hidden comes back when the element shows", async () => {
  const { window, runtime, actions, request, settle, listeners } = page();
  await settle();
  const element = window.document.getElementById("native");
  listeners.toNone({});
  element.style.display = "none";
  await settle();
  listeners.toNative({});
  element.style.display = "";
  await settle();
  assert.deepStrictEqual(actions().slice(-2), ["visibility", "destination"]);
  assert.strictEqual(request("visibility").visible, true);
  assert.strictEqual(request("destination").destination, "native");

  runtime.hide("nativeUIabc");
  element.style.display = "none";
  await settle();
  const before = actions().length;
  runtime.show("nativeUIabc");
  await settle();
  assert.strictEqual(actions().length, before);
  element.style.display = "";
  await settle();
  assert.deepStrictEqual(actions().slice(before), ["visibility", "destination"]);
  assert.strictEqual(request("visibility").visible, true);
});

test("an event that fails match is dropped", async () => {
  const { actions, request, settle, listeners } = page({ receiveListeners: {
    update: [], projection: { native: [], web: [], none: ["toNone"] }, match: { screen: "main", count: 1 } } });
  await settle();
  const before = actions().length;
  listeners.toNone({ screen: "other", count: 1 });
  listeners.toNone({ screen: "main" });
  await settle();
  assert.strictEqual(actions().length, before);
  listeners.toNone({ screen: "main", count: 1.0 });
  await settle();
  assert.strictEqual(request("destination").destination, "none");
});
