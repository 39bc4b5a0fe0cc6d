// The page side of OfflineEditor: a contenteditable editor that reports its document to
// LumiNative.state as {schemaVersion: 3, doc, media, html, text, changed, canUndo, canRedo,
// inTable, active, image} and takes window.LuMi.init/command/setTheme/snapshot and the export calls.
(function () {
  'use strict';
  var ed = document.getElementById('editor');
  var MEDIA = 'https://lumi.local/media/';
  var past = [], future = [], last = '', initial = '', selected = null, range = null, timer = 0, sizePx = '';
  var each = function (list, f) { Array.prototype.forEach.call(list, f); };
  document.execCommand('defaultParagraphSeparator', false, 'p');
  document.execCommand('styleWithCSS', false, true);

  function h(tag, cls) { var e = document.createElement(tag); if (cls) e.className = cls; return e; }
  function empty(tag) { var e = h(tag); e.appendChild(h('br')); return e; }
  function hex(c) {
    var m = /rgba?\((\d+),\s*(\d+),\s*(\d+)/.exec(c);
    return m ? '#' + [m[1], m[2], m[3]].map(function (x) { return ('0' + (+x).toString(16)).slice(-2); }).join('') : c;
  }

  // Document tree -> DOM.
  function figure(a) {
    var f = h('figure', 'image'), img = h('img');
    f.contentEditable = 'false';
    f.dataset.media = a.media || '';
    img.src = a.media ? MEDIA + a.media : (a.src || '');
    if (a.drawing != null) f.dataset.drawing = a.drawing;
    if (a.align) f.dataset.align = a.align;
    if (a.width) { f.dataset.width = a.width; img.style.width = a.width + '%'; }
    f.appendChild(img);
    return f;
  }
  function build(n) {
    var a = n.attrs || {}, e;
    if (n.type === 'text') {
      e = document.createTextNode(n.text || '');
      // The first mark ends up outermost, so reading the DOM back gives the same order.
      (n.marks || []).slice().reverse().forEach(function (m) {
        var w = h({ bold: 'b', italic: 'i', underline: 'u', strike: 's' }[m.type] || 'span'), v = m.attrs || {};
        if (m.type === 'color') w.style.color = v.color;
        if (m.type === 'highlight') w.style.backgroundColor = v.color;
        if (m.type === 'size') w.style.fontSize = v.size;
        w.appendChild(e); e = w;
      });
      return e;
    }
    if (n.type === 'hard_break') return h('br');
    if (n.type === 'image') return figure(a);
    e = h({ heading: 'h' + Math.min(3, Math.max(1, a.level | 0)), bullet_list: 'ul', ordered_list: 'ol', task_list: 'ul',
      list_item: 'li', table: 'table', table_row: 'tr', table_cell: 'td' }[n.type] || 'p');
    if (n.type === 'task_list') e.className = 'tasks';
    if (a.comment) e.className = 'comment';
    if (a.checked != null) e.dataset.checked = String(!!a.checked);
    if (a.align) e.style.textAlign = a.align;
    if (a.indent) e.style.marginLeft = a.indent * 40 + 'px';
    // Rows go into a tbody, as the browser's parser puts them, so undo's HTML matches the page.
    var body = n.type === 'table' ? e.appendChild(h('tbody')) : e;
    (n.content || []).forEach(function (c) {
      // List items hold their text inline, as the browser edits them.
      if (e.tagName === 'LI' && c.type === 'paragraph') {
        if (e.firstChild) e.appendChild(h('br'));
        (c.content || []).forEach(function (i) { e.appendChild(build(i)); });
      } else body.appendChild(build(c));
    });
    if (/^(P|H\d|LI|TD)$/.test(e.tagName) && !e.firstChild) e.appendChild(h('br'));
    return e;
  }

  // DOM -> document tree.
  function marks(e, list) {
    var out = list.slice(), s = e.style, t = e.tagName, deco = s.textDecorationLine || s.textDecoration || '';
    function add(type, attrs) {
      out = out.filter(function (m) { return m.type !== type; });
      out.push(attrs ? { type: type, attrs: attrs } : { type: type });
    }
    if (t === 'B' || t === 'STRONG' || s.fontWeight === 'bold' || +s.fontWeight >= 600) add('bold');
    if (t === 'I' || t === 'EM' || s.fontStyle === 'italic') add('italic');
    if (t === 'U' || deco.indexOf('underline') >= 0) add('underline');
    if (t === 'S' || t === 'STRIKE' || t === 'DEL' || deco.indexOf('line-through') >= 0) add('strike');
    var color = s.color || (t === 'FONT' && e.getAttribute('color'));
    if (color) add('color', { color: hex(color) });
    if (s.backgroundColor) add('highlight', { color: hex(s.backgroundColor) });
    if (s.fontSize) add('size', { size: s.fontSize });
    return out;
  }
  function inline(node, ms, out) {
    if (node.nodeType === 3) {
      var text = node.data.replace(/\u200b/g, '');
      if (text) out.push(ms.length ? { type: 'text', text: text, marks: ms } : { type: 'text', text: text });
    } else if (node.nodeType === 1 && node.tagName === 'BR') out.push({ type: 'hard_break' });
    else if (node.nodeType === 1) { var m = marks(node, ms); each(node.childNodes, function (c) { inline(c, m, out); }); }
    return out;
  }
  function inlines(e) {
    var out = [];
    each(e.childNodes, function (c) { inline(c, [], out); });
    // The browser keeps a trailing <br> so empty lines stay visible; it is not content.
    if (out.length && out[out.length - 1].type === 'hard_break') out.pop();
    return out;
  }
  function paragraph(content, attrs) {
    var n = { type: 'paragraph', content: content };
    if (Object.keys(attrs).length) n.attrs = attrs;
    return n;
  }
  var BLOCK = /^(P|DIV|H[1-6]|UL|OL|LI|TABLE|FIGURE|BLOCKQUOTE|PRE|IMG)$/;
  function blocks(parent) {
    var out = [], run = null;
    function end() {
      if (run && run.some(function (n) { return n.type !== 'text' || n.text.trim(); })) {
        if (run[run.length - 1].type === 'hard_break') run.pop();
        out.push(paragraph(run, {}));
      }
      run = null;
    }
    each(parent.childNodes, function (c) {
      if (c.nodeType === 1 && BLOCK.test(c.tagName)) { end(); block(c, out); } else inline(c, [], run = run || []);
    });
    end();
    return out;
  }
  function item(li, task) {
    var content = blocks(li), n = { type: 'list_item', content: content.length ? content : [paragraph([], {})] };
    if (task) n.attrs = { checked: li.dataset.checked === 'true' };
    return n;
  }
  function block(e, out) {
    var t = e.tagName, s = e.style, a = {}, indent = Math.round((parseFloat(s.marginLeft) || 0) / 40);
    if (s.textAlign) a.align = s.textAlign;
    if (indent > 0) a.indent = indent;
    if (t === 'FIGURE' || t === 'IMG') {
      var img = t === 'IMG' ? e : e.querySelector('img'), src = img ? img.getAttribute('src') || '' : '';
      var media = e.dataset.media || (src.indexOf(MEDIA) === 0 ? src.slice(MEDIA.length) : '');
      if (!media) return;
      var ia = { media: media, src: MEDIA + media };
      if (e.dataset.align) ia.align = e.dataset.align;
      if (e.dataset.width) ia.width = +e.dataset.width;
      if (e.dataset.drawing != null) ia.drawing = e.dataset.drawing;
      out.push({ type: 'image', attrs: ia });
    } else if (/^H[1-6]$/.test(t)) {
      a.level = Math.min(3, +t[1]);
      out.push({ type: 'heading', attrs: a, content: inlines(e) });
    } else if (t === 'UL' || t === 'OL') {
      var task = e.classList.contains('tasks'), items = [];
      each(e.children, function (c) {
        if (c.tagName === 'LI') items.push(item(c, task));
        // A list nested before any item (an indented first item) gets an item of its own.
        else { if (!items.length) items.push({ type: 'list_item', content: [] }); block(c, items[items.length - 1].content); }
      });
      out.push({ type: task ? 'task_list' : t === 'OL' ? 'ordered_list' : 'bullet_list', content: items });
    } else if (t === 'TABLE') {
      var rows = [];
      each(e.querySelectorAll('tr'), function (tr) {
        var cells = [];
        each(tr.cells, function (td) { var c = blocks(td); cells.push({ type: 'table_cell', content: c.length ? c : [paragraph([], {})] }); });
        rows.push({ type: 'table_row', content: cells });
      });
      if (rows.length) out.push({ type: 'table', content: rows });
    } else if ((t === 'DIV' || t === 'BLOCKQUOTE' || t === 'LI' || t === 'P') && e.querySelector('p,div,h1,h2,h3,h4,h5,h6,ul,ol,table,figure')) {
      blocks(e).forEach(function (b) { out.push(b); });
    } else {
      if (e.classList.contains('comment')) a.comment = true;
      out.push(paragraph(inlines(e), a));
    }
  }

  // Selection helpers. The last range inside the editor is kept, so commands sent while the
  // native side has taken focus still apply where the user left off.
  function current() {
    var s = getSelection();
    return s.rangeCount && ed.contains(s.getRangeAt(0).startContainer) ? s.getRangeAt(0) : range;
  }
  function anchor() {
    var r = current(), n = r && r.startContainer;
    if (n && n.nodeType === 3) n = n.parentNode;
    return n && ed.contains(n) ? n : null;
  }
  function restore() {
    var r = current();
    if (!r || !ed.contains(r.startContainer)) return;
    r = r.cloneRange();
    ed.focus();
    var s = getSelection(); s.removeAllRanges(); s.addRange(r);
  }
  function caret(e, start) {
    range = document.createRange(); range.selectNodeContents(e); range.collapse(!!start);
    var s = getSelection(); s.removeAllRanges(); s.addRange(range);
  }
  function exec(name, value) { restore(); document.execCommand(name, false, value == null ? null : value); }
  function blocksInRange(tags) {
    var r = current();
    return r ? Array.prototype.filter.call(ed.querySelectorAll(tags), function (b) { return r.intersectsNode(b); }) : [];
  }
  function retag(b, tag) {
    var n = h(tag);
    n.style.cssText = b.style.cssText;
    while (b.firstChild) n.appendChild(b.firstChild);
    b.replaceWith(n);
    return n;
  }
  function select(f) {
    if (selected) selected.classList.remove('selected');
    selected = f || null;
    if (selected) selected.classList.add('selected');
  }
  function cell() { var at = anchor(); return at && at.closest('td'); }
  function newCell() { var td = h('td'); td.appendChild(empty('p')); return td; }
  function insertBlock(n) {
    var b = selected || anchor();
    while (b && b.parentNode !== ed) b = b.parentNode;
    if (b) b.after(n); else ed.appendChild(n);
    if (!n.nextElementSibling) ed.appendChild(empty('p'));
  }
  function tail() {
    var l = ed.lastElementChild;
    if (!l || l.tagName === 'FIGURE' || l.tagName === 'TABLE') ed.appendChild(empty('p'));
  }
  function fixSizes() {
    if (sizePx) each(ed.querySelectorAll('font[size="7"], span[style*="xxx-large"]'), function (e) { e.removeAttribute('size'); e.style.fontSize = sizePx; });
  }
  function retagBlocks(tag, cls) {
    var done = null;
    blocksInRange('p,h1,h2,h3').forEach(function (b) {
      if (b.closest('td,li')) return;
      done = retag(b, tag);
      if (cls) done.className = cls;
    });
    if (done) caret(done);
  }
  function indent(step) {
    var at = anchor();
    if (at && at.closest('li')) return exec(step > 0 ? 'indent' : 'outdent');
    blocksInRange('p,h1,h2,h3').forEach(function (b) {
      var level = Math.max(0, Math.round((parseFloat(b.style.marginLeft) || 0) / 40) + step);
      b.style.marginLeft = level ? level * 40 + 'px' : '';
    });
  }
  function check() {
    var at = anchor(), li = at && at.closest('li'), list = li && li.parentNode;
    if (list && list.classList.contains('tasks')) {
      each(Array.prototype.slice.call(list.children), function (l) { var p = retag(l, 'p'); list.before(p); });
      list.remove();
    } else if (list) {
      var tasks = retag(list, 'ul');
      tasks.className = 'tasks';
      each(tasks.children, function (l) { l.dataset.checked = 'false'; });
    } else {
      var chosen = blocksInRange('p,h1,h2,h3').filter(function (b) { return !b.closest('td'); });
      if (!chosen.length) return;
      var ul = h('ul', 'tasks');
      chosen[0].before(ul);
      chosen.forEach(function (b) { var l = retag(b, 'li'); l.dataset.checked = 'false'; ul.appendChild(l); });
      caret(ul.lastChild);
    }
  }
  function find(value, back) {
    var text = typeof value === 'string' ? value : (value && value.text) || '';
    if (text) window.find(text, false, !!back || (value && value.direction === 'previous'), true);
  }
  function replaceDrawing(v) {
    if (!selected) return C.image(v);
    var f = figure({ media: v.media, drawing: v.drawing, align: selected.dataset.align, width: selected.dataset.width });
    selected.replaceWith(f);
    select(f);
  }

  var C = {
    undo: function () { if (past.length) { future.push(last); last = past.pop(); ed.innerHTML = last; selected = null; caret(ed); } },
    redo: function () { if (future.length) { past.push(last); last = future.pop(); ed.innerHTML = last; selected = null; caret(ed); } },
    find: function (v) { find(v, false); },
    findNext: function (v) { find(v, false); },
    findPrevious: function (v) { find(v, true); },
    image: function (v) { var f = figure({ media: v.media, drawing: v.drawing }); insertBlock(f); select(null); },
    insertDrawing: function (v) { C.image(v); },
    updateDrawing: replaceDrawing,
    replaceDrawing: replaceDrawing,
    imageAlign: function (v) { if (selected) selected.dataset.align = v; },
    imageWidth: function (v) { if (selected) { selected.dataset.width = v; selected.firstChild.style.width = v + '%'; } },
    moveImage: function (v) {
      var other = selected && (v === 'up' ? selected.previousElementSibling : selected.nextElementSibling);
      if (other) { if (v === 'up') other.before(selected); else other.after(selected); }
    },
    deleteImage: function () { if (selected) { selected.remove(); selected = null; } },
    table: function (v) {
      var t = h('table'), b = t.appendChild(h('tbody')), rows = (v && v.rows) || 3, cols = (v && v.cols) || 3;
      for (var r = 0; r < rows; r++) { var tr = b.appendChild(h('tr')); for (var c = 0; c < cols; c++) tr.appendChild(newCell()); }
      insertBlock(t);
      caret(t.querySelector('p'), true);
    },
    addRowAfter: function () {
      var td = cell(); if (!td) return;
      var tr = td.parentNode, row = h('tr');
      each(tr.cells, function () { row.appendChild(newCell()); });
      tr.after(row);
    },
    addColumnAfter: function () {
      var td = cell(); if (!td) return;
      var i = td.cellIndex;
      each(td.closest('table').querySelectorAll('tr'), function (tr) {
        var c = tr.cells[i];
        if (c) c.after(newCell()); else tr.appendChild(newCell());
      });
    },
    deleteRow: function () {
      var td = cell(); if (!td) return;
      var t = td.closest('table');
      td.parentNode.remove();
      if (t.querySelector('td')) caret(t.querySelector('td'), true); else t.remove();
    },
    deleteColumn: function () {
      var td = cell(); if (!td) return;
      var t = td.closest('table'), i = td.cellIndex;
      each(t.querySelectorAll('tr'), function (tr) { if (tr.cells[i]) tr.cells[i].remove(); });
      if (t.querySelector('td')) caret(t.querySelector('td'), true); else t.remove();
    },
    deleteTable: function () { var td = cell(); if (td) td.closest('table').remove(); },
    check: check,
    heading: function (v) { retagBlocks('h' + Math.min(3, Math.max(1, v | 0))); },
    body: function () { retagBlocks('p'); },
    comment: function () { retagBlocks('p', 'comment'); },
    bold: function () { exec('bold'); },
    italic: function () { exec('italic'); },
    underline: function () { exec('underline'); },
    strike: function () { exec('strikeThrough'); },
    size: function (v) { sizePx = (v | 0) + 'px'; exec('fontSize', '7'); fixSizes(); },
    bullet: function () { exec('insertUnorderedList'); },
    number: function () { exec('insertOrderedList'); },
    indent: function () { indent(1); },
    outdent: function () { indent(-1); },
    align: function (v) { exec({ center: 'justifyCenter', right: 'justifyRight' }[v] || 'justifyLeft'); },
    highlight: function (v) { exec('hiliteColor', v); },
    color: function (v) { exec('foreColor', v); },
    blur: function () { ed.blur(); getSelection().removeAllRanges(); }
  };
  // These change the document's structure or media, so the native side saves them at once.
  var FLUSH = { image: 1, insertDrawing: 1, updateDrawing: 1, replaceDrawing: 1, moveImage: 1, deleteImage: 1, table: 1, deleteTable: 1 };

  // History and reporting.
  function html() {
    var copy = ed.cloneNode(true);
    each(copy.querySelectorAll('.selected'), function (e) { e.classList.remove('selected'); });
    return copy.innerHTML;
  }
  function record() {
    var now = html();
    if (now === last) return;
    past.push(last);
    if (past.length > 100) past.shift();
    future = [];
    last = now;
  }
  function snapshot() {
    var doc = { type: 'doc', content: blocks(ed) }, media = [], at = anchor(), now = html();
    each(ed.querySelectorAll('figure.image'), function (f) { var m = f.dataset.media; if (m && media.indexOf(m) < 0) media.push(m); });
    var q = function (name) { try { return document.queryCommandState(name); } catch (e) { return false; } };
    return {
      schemaVersion: 3, doc: doc, media: media, html: now, text: ed.innerText, changed: now !== initial,
      canUndo: past.length > 0, canRedo: future.length > 0, inTable: !!(at && at.closest('td')),
      active: {
        bold: q('bold'), italic: q('italic'), underline: q('underline'), strike: q('strikeThrough'),
        taskList: !!(at && at.closest('ul.tasks')), fontSize: getComputedStyle(at || ed).fontSize
      },
      image: selected ? {
        media: selected.dataset.media, align: selected.dataset.align || 'center', width: +(selected.dataset.width || 100),
        drawing: selected.dataset.drawing == null ? null : selected.dataset.drawing
      } : null
    };
  }
  function send(flush) {
    clearTimeout(timer);
    var state = snapshot();
    if (flush) state.flush = true;
    if (window.LumiNative) window.LumiNative.state(JSON.stringify(state));
  }
  function later() { clearTimeout(timer); timer = setTimeout(function () { record(); send(); }, 150); }

  ed.addEventListener('input', function () { fixSizes(); later(); });
  ed.addEventListener('paste', function (e) {
    e.preventDefault();
    document.execCommand('insertText', false, e.clipboardData ? e.clipboardData.getData('text/plain') : '');
  });
  ed.addEventListener('click', function (e) {
    var f = e.target.closest('figure.image'), li = e.target.closest('ul.tasks > li');
    select(f);
    // The check box is drawn in the item's left padding.
    if (li && e.target === li && e.offsetX < 28) {
      li.dataset.checked = li.dataset.checked === 'true' ? 'false' : 'true';
      record();
    }
    send();
  });
  document.addEventListener('selectionchange', function () {
    var s = getSelection();
    if (s.rangeCount && ed.contains(s.getRangeAt(0).startContainer)) { range = s.getRangeAt(0).cloneRange(); later(); }
  });

  window.LuMi = {
    init: function (state) {
      ed.innerHTML = '';
      (((state && state.doc) || {}).content || []).forEach(function (n) { ed.appendChild(build(n)); });
      tail();
      initial = last = html();
      past = []; future = []; selected = null; range = null;
      send();
    },
    command: function (name, arg) {
      var f = C[name];
      if (!f) return;
      var history = name === 'undo' || name === 'redo';
      if (!history) record();
      f(arg);
      if (!history) { tail(); record(); }
      send(!!FLUSH[name]);
    },
    setTheme: function (theme) {
      var root = document.documentElement.style;
      if (theme.ink) root.setProperty('--ink', theme.ink);
      if (theme.accent) root.setProperty('--accent', theme.accent);
    },
    snapshot: snapshot,
    // Long-image export: a read-only page headed by the title; ready once every image has loaded.
    prepareExport: function (title) {
      window.lumiExportReady = false;
      window.lumiExportError = '';
      try {
        select(null);
        ed.contentEditable = 'false';
        document.body.classList.add('export');
        if (title) { var t = h('h1', 'export-title'); t.textContent = title; document.body.insertBefore(t, ed); }
        Promise.all(Array.prototype.map.call(ed.querySelectorAll('img'), function (img) {
          return img.complete ? null : new Promise(function (done) { img.onload = img.onerror = done; });
        })).then(function () { window.lumiExportReady = true; });
      } catch (e) { window.lumiExportError = String(e.message || e); }
    },
    // Page size plus the bottoms of the title and every block, where a long image may be cut.
    exportMetrics: function () {
      var top = document.body.getBoundingClientRect().top, height = document.body.scrollHeight, breaks = [];
      each(document.querySelectorAll('.export-title, #editor > *'), function (e) { breaks.push(Math.min(height, e.getBoundingClientRect().bottom - top)); });
      breaks.push(height);
      return { width: document.documentElement.clientWidth, height: height, breaks: breaks };
    },
    // Shifts the page instead of scrolling, so the last piece is not clamped to the scroll range.
    exportOffset: function (y) { document.body.style.transform = 'translateY(' + (-y) + 'px)'; return { y: y }; }
  };
  if (window.LumiNative) window.LumiNative.ready();
})();
