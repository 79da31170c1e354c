// The page runtime of NativeUIProjection. NativeUIProjection defines it once per page and calls
// start(config) for each projection; requests go out through nativeUIEngine.postMessage and their
// replies come back through receive(id, key, value, error).
(() => {
  const documentID = Math.random().toString(36).slice(2) + Date.now().toString(36);
  const projections = new Map();
  const frame = () => new Promise(resolve => requestAnimationFrame(() => resolve()));
  const loaded = () => document.readyState !== "loading" ? Promise.resolve() :
    new Promise(resolve => document.addEventListener("DOMContentLoaded", resolve, { once: true }));
  const rect = ({ x, y, width, height }) => ({ x, y, width, height });

  // Shown means laid out and not hidden by the element or any ancestor.
  function shown(element) {
    if (!element || !element.isConnected) return false;
    for (let node = element; node; node = node.parentElement) {
      if (node.hidden || getComputedStyle(node).display === "none") return false;
    }
    return getComputedStyle(element).visibility !== "hidden";
  }

  class Projection {
    constructor(config) {
      this.config = config;
      this.id = config.id;
      this.requests = 0;
      this.pending = new Map();
      this.queue = Promise.resolve();
      this.destination = "native";
      this.images = [];
      this.token = null;
      this.covering = false;
      // True while this page keeps the native views hidden (visibility false).
      this.hidden = false;
      this.revision = 1;
      this.active = false;
      this.idle = [];
      this.visible = true;
      this.suspended = false;
      this.viewportWidth = innerWidth;
      this.listeners = [];
      this.cleanup = [];
    }

    async start() {
      await loaded();
      if (this.stopped) return;
      const listeners = this.config.receiveListeners || {};
      const projection = listeners.projection || {};
      const names = new Set([...(listeners.update || []), ...(projection.native || []),
        ...(projection.web || []), ...(projection.none || [])]);
      const plugin = this.config.runtime === "capacitor" &&
        globalThis.Capacitor?.Plugins?.[this.config.plugin];
      if (plugin) {
        for (const name of names) {
          this.listeners.push(plugin.addListener(name, data => this.event(name, data)));
        }
      }
      const check = () => this.check();
      const observer = new MutationObserver(check);
      observer.observe(document.documentElement, { attributes: true, childList: true, subtree: true });
      const scrolled = () => this.scrolled();
      addEventListener("resize", check);
      addEventListener("scroll", scrolled, { passive: true });
      this.cleanup.push(() => observer.disconnect(), () => removeEventListener("resize", check),
        () => removeEventListener("scroll", scrolled));
      const { destination } = await this.send("connect");
      if (this.config.values) await this.values();
      this.check();
      await this.run(() => this.show(destination));
    }

    element() {
      return document.querySelector(this.config.projectionSelector);
    }

    send(action, fields = {}) {
      const key = `${this.id}:${documentID}:${++this.requests}`;
      return new Promise((resolve, reject) => {
        if (this.stopped) return reject(new Error("Projection stopped"));
        this.pending.set(key, { resolve, reject });
        nativeUIEngine.postMessage(JSON.stringify({ key, request: { action, ...fields } }));
      });
    }

    // Flows run one at a time, in the order they were asked for.
    run(flow) {
      const next = this.queue.then(() => this.stopped ? undefined : flow());
      this.queue = next.catch(console.error);
      return next;
    }

    receive(key, value, error) {
      if (key == null) return this.notice(value || {});
      const request = this.pending.get(key);
      if (!request) return;
      this.pending.delete(key);
      if (error != null) request.reject(new Error(error));
      else request.resolve(value || {});
    }

    notice(value) {
      this.active = value.active === true;
      if (!this.active) this.idle.splice(0).forEach(resolve => resolve());
      // The native side covered the views with this copy by itself because a drag began.
      if (value.precovered && value.precovered === this.token) {
        this.covering = true;
        this.run(() => this.settleDrag());
      }
    }

    untilIdle() {
      return this.active ? new Promise(resolve => this.idle.push(resolve)) : Promise.resolve();
    }

    event(name, data) {
      const match = this.config.receiveListeners?.match || {};
      if (Object.keys(match).some(key => (data?.[key] ?? null) !== match[key])) return;
      const projection = this.config.receiveListeners?.projection || {};
      const routed = ["native", "web", "none"].filter(list => (projection[list] || []).includes(name));
      if ((this.config.receiveListeners?.update || []).includes(name)) this.run(() => this.changed());
      if (routed.length === 1) this.run(() => this.show(routed[0]));
    }

    async changed() {
      this.revision += 1;
      await this.send("change", { captureOwner: this.id });
      if (this.config.values) await this.values();
      // A drag copy of the old content is replaced by a new one.
      if (this.destination === "native" && !this.covering && this.token) {
        await this.drop();
        await this.prepareDrag();
      }
    }

    async values() {
      const { values } = await this.send("values");
      const element = this.element();
      if (!element || !values) return;
      for (const [name, binding] of Object.entries(this.config.values)) {
        if (name in values) element.style.setProperty(binding.property || `--${name}`, String(values[name]));
      }
    }

    // The element's rect and the part of it inside the viewport, in viewport CSS px.
    placement(always = false) {
      if (!this.config.placementHandoff && !always) return {};
      const bounds = this.element()?.getBoundingClientRect();
      if (!bounds) return {};
      const left = Math.max(bounds.left, 0);
      const top = Math.max(bounds.top, 0);
      const clip = {
        x: left,
        y: top,
        width: Math.max(Math.min(bounds.right, innerWidth) - left, 0),
        height: Math.max(Math.min(bounds.bottom, innerHeight) - top, 0),
      };
      return { placement: { frame: rect(bounds), clip } };
    }

    // Puts each image where its anchor bounds lie on the element, and answers their rects.
    parts() {
      const bounds = this.element()?.getBoundingClientRect();
      return this.images.map(({ image, part }) => {
        const x = bounds.left - part.anchorBounds.x;
        const y = bounds.top - part.anchorBounds.y;
        image.style.left = `${x + scrollX}px`;
        image.style.top = `${y + scrollY}px`;
        return { ids: part.ids, x, y, width: part.width, height: part.height };
      });
    }

    async capture() {
      await this.untilIdle();
      const element = this.element();
      if (!shown(element)) return null;
      const value = await this.send("prepare", {
        ids: ["view"],
        viewportWidth: innerWidth,
        revision: this.revision,
        captureID: `${this.id}-${this.requests + 1}`,
        captureOwner: this.id,
        captureDelayMs: this.config.captureDelayMs,
      });
      if (!value.token) return null;
      this.removeImages();
      this.token = value.token;
      this.viewportWidth = innerWidth;
      for (const part of value.parts) {
        const image = document.createElement("img");
        image.style.cssText = `position:absolute;pointer-events:none;margin:0;` +
          `width:${part.width}px;height:${part.height}px`;
        const url = this.config.runtime === "capacitor" && globalThis.Capacitor?.convertFileSrc ?
          Capacitor.convertFileSrc(part.url) : part.url;
        image.src = url;
        this.images.push({ image, part });
        document.body.appendChild(image);
      }
      this.parts();
      await Promise.all(this.images.map(({ image }) => image.decode ? image.decode() :
        new Promise((resolve, reject) => { image.onload = resolve; image.onerror = reject; })));
      await frame();
      return value.token;
    }

    async show(destination) {
      if (this.suspended) return;
      // While the element is hidden, the destination waits until it shows again.
      if (!this.visible && destination !== "none") {
        this.destination = destination;
        return;
      }
      if (destination === "web") await this.toWeb();
      else if (destination === "native") await this.toNative();
      else if (destination === "none") await this.toNone();
    }

    async toWeb() {
      if (this.destination === "web" && this.covering) return;
      await this.reveal();
      await this.drop();
      const token = await this.capture().catch(() => null);
      let shown = false;
      if (token) {
        if (this.config.captureMode === "view") await this.send("prepared", { token });
        ({ shown } = await this.send("cover", { token, viewportWidth: innerWidth, parts: this.parts() }));
        if (shown && this.config.captureMode !== "view") await this.send("painted", { token });
      }
      if (!shown) {
        await this.drop();
        if (this.config.failedFallback === "native") return this.toNative();
        // The web shows alone: the native views stay hidden.
        await this.conceal();
      }
      this.covering = shown;
      this.destination = "web";
      await this.send("destination", { destination: "web" });
    }

    async toNative() {
      if (this.hidden) {
        await this.reveal();
      } else if (this.covering) {
        const { shown } = await this.send("restore", {
          token: this.token, viewportWidth: innerWidth, parts: this.parts(), ...this.placement(),
        });
        if (shown) {
          await this.send("resume");
          await this.send("restored", { token: this.token });
          await this.release();
        } else {
          await this.send("reset", { token: this.token, ...this.placement() });
          this.removeImages();
        }
      } else {
        await this.drop();
      }
      this.destination = "native";
      await this.send("destination", { destination: "native" });
      await this.prepareDrag();
    }

    async toNone() {
      await this.conceal();
      await this.drop();
      this.destination = "none";
      await this.send("destination", { destination: "none" });
    }

    async conceal() {
      this.hidden = true;
      await this.send("visibility", { visible: false });
    }

    async reveal() {
      if (!this.hidden) return;
      this.hidden = false;
      await this.send("visibility", { visible: true });
    }

    // Releases the copy that hides the native views, so that they come back where it stands.
    async release() {
      const token = this.token;
      const value = await this.send("release", { token, ...this.placement() });
      if (value.requiresPlacement) await this.send("release", { token, ...this.placement(true) });
      this.removeImages();
    }

    // Drops a copy that does not hide the native views.
    async drop() {
      const token = this.token;
      this.removeImages();
      if (token) await this.send("release", { token });
    }

    removeImages() {
      this.images.splice(0).forEach(({ image }) => image.remove());
      this.token = null;
      this.covering = false;
    }

    // With native drag handoff, a drawn copy waits under the native views, so that the native side
    // can cover them with it before a drag scrolls the page.
    async prepareDrag() {
      if (!this.config.nativeDragHandoff || this.destination !== "native" || !this.visible ||
        this.suspended || this.token) return;
      const token = await this.capture().catch(() => null);
      if (!token) return;
      await this.send("prepared", { token });
      await this.track();
    }

    track() {
      return this.send("track", {
        viewportWidth: innerWidth,
        gesture: {
          viewport: { x: 0, y: 0, width: innerWidth, height: innerHeight },
          offsetX: scrollX,
          offsetY: scrollY,
          rangeX: document.documentElement.scrollWidth - innerWidth,
          rangeY: document.documentElement.scrollHeight - innerHeight,
        },
      });
    }

    scrolled() {
      if (this.tracking || !this.config.nativeDragHandoff) return;
      this.tracking = true;
      requestAnimationFrame(() => {
        this.tracking = false;
        if (this.token && !this.covering && this.destination === "native") {
          this.run(() => this.token && !this.covering && this.track());
        }
      });
    }

    // After a precovered drag, the native views come back where the copy now stands.
    async settleDrag() {
      if (!this.covering || this.destination !== "native") return;
      await this.untilIdle();
      let y;
      do {
        y = scrollY;
        await new Promise(resolve => setTimeout(resolve, 100));
      } while (y !== scrollY);
      await this.release();
      await this.prepareDrag();
    }

    // Called on resize and DOM changes: the element's visibility and the viewport width.
    check() {
      const visible = shown(this.element());
      if (visible !== this.visible) {
        this.visible = visible;
        // While suspended the change is only kept: show() asks for native again.
        if (!this.suspended) this.run(() => this.visibility(visible));
      } else if (innerWidth !== this.viewportWidth) {
        this.viewportWidth = innerWidth;
        this.run(async () => {
          const { destination, token, covering } = this;
          this.removeImages();
          await this.send("reset", covering ? { token, ...this.placement() } : {});
          if (destination !== "none") this.destination = "native";
          await this.show(destination);
        });
      }
    }

    async visibility(visible) {
      const destination = this.destination;
      // Native views that this page hid stay hidden, until the element shows again for a
      // destination asked for while it was hidden.
      if (this.hidden) {
        if (visible && destination !== "none") await this.show(destination);
        return;
      }
      if (!visible) {
        await this.send("visibility", { visible: false });
        return this.drop();
      }
      await this.send("visibility", { visible: true });
      this.destination = "native";
      await this.show(destination);
    }

    contact(token) {
      if (!this.covering || token !== this.token) return false;
      this.run(() => this.toNative());
      return true;
    }

    suspend() {
      this.suspended = true;
      // The copy goes, and the native side lets go of its capture.
      this.drop().catch(console.error);
      this.hidden = true;
      this.destination = "none";
      return true;
    }

    unsuspend() {
      this.suspended = false;
      this.run(() => this.show("native"));
    }

    stop() {
      this.stopped = true;
      this.removeImages();
      this.cleanup.splice(0).forEach(cleanup => cleanup());
      this.listeners.splice(0).forEach(listener => Promise.resolve(listener).then(handle => handle?.remove?.()));
      this.pending.forEach(({ reject }) => reject(new Error("Projection stopped")));
      this.pending.clear();
    }
  }

  globalThis.WebViewNativeUIEngineRuntime = {
    start(config) {
      if (projections.has(config.id)) return Promise.resolve();
      const projection = new Projection(config);
      projections.set(config.id, projection);
      return projection.start();
    },
    receive(id, key, value, error) {
      projections.get(id)?.receive(key, value, error);
    },
    notify(id, eventName, data) {
      projections.get(id)?.event(eventName, data);
    },
    hide(id) {
      return projections.get(id)?.suspend() === true;
    },
    show(id) {
      projections.get(id)?.unsuspend();
    },
    stop(id) {
      projections.get(id)?.stop();
      projections.delete(id);
    },
    contact(id, token) {
      return projections.get(id)?.contact(token) === true;
    },
  };
})();
