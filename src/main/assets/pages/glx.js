// Shared by the bundled pages: calls to the browser's glxNative bridge and small DOM builders.
function get(key) { return JSON.parse(glxNative.get(key)); }
function act(action, value) {
  var r = glxNative.act(action, JSON.stringify(value === undefined ? null : value));
  try { return JSON.parse(r); } catch (e) { return r; }
}
function el(tag, text, parent, cls) {
  var e = document.createElement(tag);
  if (text != null) e.textContent = text;
  if (cls) e.className = cls;
  if (parent) parent.appendChild(e);
  return e;
}
function button(label, onclick, parent, cls) { var b = el('button', label, parent, cls); b.onclick = onclick; return b; }
function link(text, href, parent) { var a = el('a', text, parent); a.href = href; return a; }
