'use strict';

// ---------- Utilitários ----------
const $ = (id) => document.getElementById(id);
const field = (form, name) => form.elements.namedItem(name);

const DAYS = ['Seg', 'Ter', 'Qua', 'Qui', 'Sex', 'Sáb', 'Dom'];
const SCALE = { CONTAIN: 'Ajustar', COVER: 'Preencher', STRETCH: 'Esticar' };
const LOOP = { LOOP: 'Repetir', ONCE: 'Tocar uma vez', SHUFFLE: 'Aleatório' };

let token = localStorage.getItem('authToken') || '';
let pinEnabled = false;
let currentPort = null;
let selectedPlaylist = null;

function setToken(t) {
  token = t || '';
  if (token) localStorage.setItem('authToken', token);
  else localStorage.removeItem('authToken');
}

function showMessage(text, isError) {
  const m = $('message');
  m.textContent = text;
  m.className = isError ? 'error' : '';
  m.hidden = false;
}

function withToken(url) {
  if (!token) return url;
  return url + (url.includes('?') ? '&' : '?') + 'token=' + encodeURIComponent(token);
}

function el(tag, props, ...children) {
  const e = Object.assign(document.createElement(tag), props || {});
  for (const c of children) if (c != null) e.append(c);
  return e;
}

function btn(text, onClick, cls) {
  return el('button', { type: 'button', textContent: text, className: cls || '', onclick: run(onClick) });
}

function emptyItem(text) {
  return el('li', { className: 'muted', textContent: text });
}

function formatBytes(n) {
  if (n == null) return '—';
  const units = ['B', 'KB', 'MB', 'GB', 'TB'];
  let i = 0;
  while (n >= 1024 && i < units.length - 1) { n /= 1024; i++; }
  return n.toLocaleString('pt-BR', { maximumFractionDigits: 1 }) + ' ' + units[i];
}

function yesNo(v) { return v ? 'sim' : 'não'; }

// Executa um handler mostrando o erro ao usuário.
function run(fn) {
  return async (ev) => {
    if (ev && ev.preventDefault) ev.preventDefault();
    try { await fn(ev); } catch (e) { showMessage(e.message, true); }
  };
}

// ---------- API ----------
async function api(method, path, body) {
  const opts = { method, headers: {} };
  if (token) opts.headers['X-Auth-Token'] = token;
  if (body instanceof FormData) {
    opts.body = body;
  } else if (body !== undefined) {
    opts.headers['Content-Type'] = 'application/json';
    opts.body = JSON.stringify(body);
  }
  const res = await fetch('/api' + path, opts);
  const text = await res.text();
  let data = null;
  try { data = text ? JSON.parse(text) : null; } catch (e) { data = null; }
  if (res.status === 401 && !path.startsWith('/auth/')) {
    setToken('');
    showLogin();
    throw new Error((data && data.message) || 'Sessão expirada. Entre com o PIN.');
  }
  if (!res.ok) throw new Error((data && data.message) || 'Erro ' + res.status);
  return data;
}

// ---------- Login ----------
function showLogin() {
  $('app').hidden = true;
  $('logout-btn').hidden = true;
  $('login-section').hidden = false;
  $('pin-input').focus();
}

function showApp() {
  $('login-section').hidden = true;
  $('app').hidden = false;
  $('logout-btn').hidden = !pinEnabled;
}

async function start() {
  const s = await api('GET', '/auth/status');
  pinEnabled = s.pinEnabled;
  if (s.pinEnabled && !s.authenticated) { showLogin(); return; }
  showApp();
  await Promise.all([loadStatus(), loadMedia(), loadPlaylists(), loadSettings()]);
}

$('login-form').onsubmit = run(async () => {
  const r = await api('POST', '/auth/login', { pin: $('pin-input').value });
  setToken(r.token);
  $('pin-input').value = '';
  $('message').hidden = true;
  await start();
});

$('logout-btn').onclick = run(async () => {
  try { await api('POST', '/auth/logout'); } finally { setToken(''); }
  await start();
});

// ---------- Status ao vivo ----------
async function loadStatus() {
  const s = await api('GET', '/status');
  const p = s.playback, st = s.storage, cfg = s.settings, au = s.autostart || {};
  let playing = 'Nada em reprodução';
  if (p.currentItemName) {
    playing = p.currentItemName;
    if (p.totalItems) playing += ' (' + ((p.currentIndex || 0) + 1) + ' de ' + p.totalItems + ')';
    if (p.isPaused) playing += ' — pausado';
  }
  const rows = [
    ['Playlist ativa', p.activePlaylistName || 'Nenhuma'],
    ['Em reprodução', playing],
    ['Endereço do painel', s.serverUrl],
    ['Armazenamento', formatBytes(st.mediaUsedBytes) + ' usados por ' + st.mediaCount + ' mídia(s); ' +
      formatBytes(st.freeBytes) + ' livres de ' + formatBytes(st.totalBytes)],
    ['PIN', cfg.pinEnabled ? 'Ativado' : 'Desativado'],
    ['Início automático', (cfg.autoStartOnBoot ? 'Ativado' : 'Desativado') +
      '; tela inicial padrão: ' + yesNo(au.isDefaultLauncher) +
      '; sobreposição permitida: ' + yesNo(au.canDrawOverlays)],
    ['Hora da TV', s.serverTime.replace('T', ' ').slice(0, 19)],
  ];
  const dl = el('dl');
  for (const [k, v] of rows) dl.append(el('dt', { textContent: k }), el('dd', { textContent: v }));
  $('status-box').replaceChildren(dl);
  pinEnabled = !!cfg.pinEnabled;
  $('logout-btn').hidden = !pinEnabled;
  loadScreenshot();
}

function loadScreenshot() {
  $('screenshot-error').hidden = true;
  $('screenshot-img').hidden = false;
  $('screenshot-img').src = withToken('/api/screenshot?t=' + Date.now());
}

$('screenshot-img').onerror = () => {
  $('screenshot-img').hidden = true;
  $('screenshot-error').hidden = false;
};

$('status-refresh').onclick = run(loadStatus);

// ---------- Controle do player ----------
for (const b of document.querySelectorAll('#control-buttons button')) {
  b.onclick = run(async () => {
    const r = await api('POST', '/control/' + b.dataset.action);
    showMessage(r.message);
  });
}

// ---------- Mídias ----------
function mediaInfo(m) {
  let s = (m.mediaType === 'VIDEO' ? 'Vídeo' : 'Imagem') + ' · ' + formatBytes(m.sizeBytes);
  if (m.width && m.height) s += ' · ' + m.width + '×' + m.height;
  if (m.durationMs) s += ' · ' + Math.round(m.durationMs / 1000) + ' s';
  return s;
}

async function loadMedia() {
  const media = await api('GET', '/media');
  $('media-list').replaceChildren(...media.map((m) => el('li', {},
    el('strong', { textContent: m.originalName }),
    el('div', { className: 'muted', textContent: mediaInfo(m) }),
    el('a', { href: withToken(m.fileUrl), target: '_blank', rel: 'noopener', textContent: 'Visualizar' }), ' ',
    el('a', { href: withToken(m.fileUrl), download: m.originalName, textContent: 'Baixar' }), ' ',
    btn('Excluir', () => deleteMedia(m), 'danger'))));
  if (!media.length) $('media-list').append(emptyItem('Nenhuma mídia enviada.'));
  $('item-media-select').replaceChildren(...media.map((m) => el('option', { value: m.id, textContent: m.originalName })));
}

async function deleteMedia(m) {
  if (!confirm('Excluir a mídia "' + m.originalName + '"?')) return;
  await api('DELETE', '/media/' + encodeURIComponent(m.id));
  showMessage('Mídia excluída.');
  await Promise.all([loadMedia(), loadPlaylists()]);
}

$('upload-form').onsubmit = run(async () => {
  const files = $('upload-input').files;
  if (!files.length) throw new Error('Escolha ao menos um arquivo.');
  const fd = new FormData();
  for (const f of files) fd.append('files', f, f.name);
  const pid = $('upload-playlist').value;
  showMessage('Enviando...');
  const r = await api('POST', '/media/upload' + (pid ? '?playlistId=' + encodeURIComponent(pid) : ''), fd);
  $('upload-input').value = '';
  const errors = r.errors;
  showMessage(r.uploaded.length + ' arquivo(s) enviado(s).' + (errors.length ? ' Erros: ' + errors.join('; ') : ''), errors.length > 0);
  await Promise.all([loadMedia(), loadPlaylists()]);
});

// ---------- Playlists ----------
function daysText(mask) {
  if (mask === 127) return 'Todos os dias';
  return DAYS.filter((d, i) => mask & (1 << i)).join(', ') || 'Nenhum dia';
}

function playlistInfo(p) {
  const parts = [p.isEnabled ? 'Ativa' : 'Desativada'];
  if (p.isDefaultFallback) parts.push('Padrão');
  parts.push('Prioridade ' + p.priority, p.items.length + ' item(ns)', LOOP[p.loopMode] || p.loopMode);
  if (p.startDate || p.endDate) parts.push('Datas: ' + (p.startDate || '…') + ' a ' + (p.endDate || '…'));
  if (p.startTime || p.endTime) parts.push('Horário: ' + (p.startTime || '…') + ' a ' + (p.endTime || '…'));
  parts.push(daysText(p.daysOfWeekMask));
  return parts.join(' · ');
}

async function loadPlaylists() {
  const playlists = await api('GET', '/playlists');
  $('playlist-list').replaceChildren(...playlists.map((p) => {
    const li = el('li', { className: p.isEnabled ? '' : 'off' },
      el('strong', { textContent: p.name }),
      el('div', { className: 'muted', textContent: playlistInfo(p) }),
      btn('Itens', () => selectPlaylist(p.id)),
      btn('Editar', () => editPlaylist(p), 'secondary'),
      btn('Duplicar', () => duplicatePlaylist(p), 'secondary'),
      btn('Excluir', () => deletePlaylist(p), 'danger'));
    li.dataset.id = p.id;
    return li;
  }));
  if (!playlists.length) $('playlist-list').append(emptyItem('Nenhuma playlist.'));

  const sel = $('upload-playlist');
  const cur = sel.value;
  sel.replaceChildren(el('option', { value: '', textContent: '(nenhuma)' }),
    ...playlists.map((p) => el('option', { value: p.id, textContent: p.name })));
  sel.value = playlists.some((p) => p.id === cur) ? cur : '';

  if (selectedPlaylist) {
    if (playlists.some((p) => p.id === selectedPlaylist.id)) await selectPlaylist(selectedPlaylist.id);
    else { selectedPlaylist = null; $('items-section').hidden = true; }
  }
}

function resetPlaylistForm() {
  const f = $('playlist-form');
  f.reset();
  field(f, 'id').value = '';
  $('playlist-clear').hidden = true;
  $('playlist-cancel').hidden = true;
  $('playlist-form-title').textContent = 'Nova playlist';
}

function editPlaylist(p) {
  const f = $('playlist-form');
  resetPlaylistForm();
  field(f, 'id').value = p.id;
  field(f, 'name').value = p.name;
  field(f, 'isEnabled').checked = p.isEnabled;
  field(f, 'isDefaultFallback').checked = p.isDefaultFallback;
  field(f, 'priority').value = p.priority;
  for (const n of ['startDate', 'endDate', 'startTime', 'endTime']) field(f, n).value = p[n] || '';
  field(f, 'loopMode').value = p.loopMode;
  for (const cb of f.querySelectorAll('input[name=day]')) cb.checked = !!(p.daysOfWeekMask & (1 << Number(cb.value)));
  $('playlist-clear').hidden = false;
  $('playlist-cancel').hidden = false;
  $('playlist-form-title').textContent = 'Editar playlist: ' + p.name;
  f.scrollIntoView();
}

$('playlist-cancel').onclick = resetPlaylistForm;

$('playlist-form').onsubmit = run(async () => {
  const f = $('playlist-form');
  let mask = 0;
  for (const cb of f.querySelectorAll('input[name=day]:checked')) mask |= 1 << Number(cb.value);
  if (!mask) throw new Error('Selecione ao menos um dia da semana.');
  // Campos de data/hora vazios são enviados como "" (sem limite).
  const body = {
    name: field(f, 'name').value.trim(),
    isEnabled: field(f, 'isEnabled').checked,
    isDefaultFallback: field(f, 'isDefaultFallback').checked,
    priority: Number(field(f, 'priority').value || 0),
    startDate: field(f, 'startDate').value,
    endDate: field(f, 'endDate').value,
    startTime: field(f, 'startTime').value,
    endTime: field(f, 'endTime').value,
    daysOfWeekMask: mask,
    loopMode: field(f, 'loopMode').value,
  };
  const id = field(f, 'id').value;
  if (id) {
    body.clearScheduleDates = field(f, 'clearScheduleDates').checked;
    body.clearScheduleTimes = field(f, 'clearScheduleTimes').checked;
    await api('PUT', '/playlists/' + encodeURIComponent(id), body);
    showMessage('Playlist atualizada.');
  } else {
    await api('POST', '/playlists', body);
    showMessage('Playlist criada.');
  }
  resetPlaylistForm();
  await loadPlaylists();
});

async function duplicatePlaylist(p) {
  await api('POST', '/playlists/' + encodeURIComponent(p.id) + '/duplicate');
  showMessage('Playlist duplicada.');
  await loadPlaylists();
}

async function deletePlaylist(p) {
  if (!confirm('Excluir a playlist "' + p.name + '"?')) return;
  await api('DELETE', '/playlists/' + encodeURIComponent(p.id));
  if (field($('playlist-form'), 'id').value === p.id) resetPlaylistForm();
  showMessage('Playlist excluída.');
  await loadPlaylists();
}

// ---------- Itens da playlist ----------
async function selectPlaylist(id) {
  renderItems(await api('GET', '/playlists/' + encodeURIComponent(id)));
}

function itemInfo(it) {
  return [
    it.durationSec ? 'Duração: ' + it.durationSec + ' s' : 'Duração padrão',
    it.scaleModeOverride ? 'Ajuste: ' + SCALE[it.scaleModeOverride] : 'Ajuste padrão',
    it.isEnabled ? 'Ativo' : 'Desativado',
  ].join(' · ');
}

function renderItems(pl) {
  selectedPlaylist = pl;
  $('items-section').hidden = false;
  $('item-form').hidden = true;
  $('items-playlist-name').textContent = pl.name;
  for (const li of $('playlist-list').children) li.classList.toggle('selected', li.dataset.id === pl.id);
  const items = pl.items.slice().sort((a, b) => a.position - b.position);
  $('item-list').replaceChildren(...items.map((it, i) => el('li', { className: it.isEnabled ? '' : 'off' },
    el('strong', { textContent: it.media.originalName }),
    el('div', { className: 'muted', textContent: itemInfo(it) }),
    Object.assign(btn('↑ Subir', () => moveItem(items, i, -1), 'secondary'), { disabled: i === 0 }),
    Object.assign(btn('↓ Descer', () => moveItem(items, i, 1), 'secondary'), { disabled: i === items.length - 1 }),
    btn('Editar', () => editItem(it), 'secondary'),
    btn('Remover', () => removeItem(it), 'danger'))));
  if (!items.length) $('item-list').append(emptyItem('Nenhum item nesta playlist.'));
}

async function moveItem(items, i, dir) {
  const ids = items.map((it) => it.id);
  [ids[i], ids[i + dir]] = [ids[i + dir], ids[i]];
  await api('PUT', '/playlists/' + encodeURIComponent(selectedPlaylist.id) + '/reorder', { itemIds: ids });
  await loadPlaylists();
}

async function removeItem(it) {
  if (!confirm('Remover este item da playlist?')) return;
  await api('DELETE', '/playlist-items/' + encodeURIComponent(it.id));
  showMessage('Item removido.');
  await loadPlaylists();
}

$('item-add-form').onsubmit = run(async () => {
  const f = $('item-add-form');
  const body = { mediaId: field(f, 'mediaId').value };
  const dur = field(f, 'durationSec').value;
  if (dur) body.durationSec = Number(dur);
  await api('POST', '/playlists/' + encodeURIComponent(selectedPlaylist.id) + '/items', body);
  field(f, 'durationSec').value = '';
  showMessage('Item adicionado.');
  await loadPlaylists();
});

function editItem(it) {
  const f = $('item-form');
  f.reset();
  field(f, 'id').value = it.id;
  field(f, 'durationSec').value = it.durationSec || '';
  field(f, 'scaleModeOverride').value = it.scaleModeOverride || '';
  field(f, 'isEnabled').checked = it.isEnabled;
  $('item-form-name').textContent = it.media.originalName;
  f.hidden = false;
  f.scrollIntoView();
}

$('item-cancel').onclick = () => { $('item-form').hidden = true; };

$('item-form').onsubmit = run(async () => {
  const f = $('item-form');
  const body = {
    isEnabled: field(f, 'isEnabled').checked,
    clearDurationOverride: field(f, 'clearDurationOverride').checked,
    clearScaleOverride: field(f, 'clearScaleOverride').checked,
  };
  const dur = field(f, 'durationSec').value;
  if (dur) body.durationSec = Number(dur);
  const scale = field(f, 'scaleModeOverride').value;
  if (scale) body.scaleModeOverride = scale;
  await api('PUT', '/playlist-items/' + encodeURIComponent(field(f, 'id').value), body);
  showMessage('Item atualizado.');
  await loadPlaylists();
});

// ---------- Configurações ----------
const SETTINGS_NUMBERS = ['rotationDegrees', 'defaultImageDurationSec', 'transitionDurationMs', 'videoVolume', 'serverPort'];
const SETTINGS_CHOICES = ['defaultScaleMode', 'transitionType', 'standbyMode'];
const SETTINGS_FLAGS = ['videoMuted', 'autoStartOnBoot'];

function fillSettings(s) {
  const f = $('settings-form');
  for (const n of SETTINGS_NUMBERS.concat(SETTINGS_CHOICES)) field(f, n).value = s[n];
  for (const n of SETTINGS_FLAGS) field(f, n).checked = s[n];
  $('pin-enabled').checked = s.pinEnabled;
  currentPort = s.serverPort;
}

async function loadSettings() {
  fillSettings(await api('GET', '/settings'));
}

$('settings-form').onsubmit = run(async () => {
  const f = $('settings-form');
  const body = {};
  for (const n of SETTINGS_NUMBERS) body[n] = Number(field(f, n).value);
  for (const n of SETTINGS_CHOICES) body[n] = field(f, n).value;
  for (const n of SETTINGS_FLAGS) body[n] = field(f, n).checked;
  const oldPort = currentPort;
  const s = await api('PUT', '/settings', body);
  fillSettings(s);
  if (s.serverPort !== oldPort) {
    const url = location.protocol + '//' + location.hostname + ':' + s.serverPort + '/';
    showMessage('Configurações salvas. A porta mudou: o painel agora está em ' + url);
  } else {
    showMessage('Configurações salvas.');
    await loadStatus();
  }
});

// ---------- PIN ----------
$('pin-form').onsubmit = run(async () => {
  const f = $('pin-form');
  const body = { enabled: $('pin-enabled').checked };
  const cur = field(f, 'currentPin').value;
  const np = field(f, 'newPin').value;
  if (cur) body.currentPin = cur;
  if (np) body.newPin = np;
  const r = await api('PUT', '/settings/pin', body);
  setToken(r.token);
  f.reset();
  pinEnabled = r.settings.pinEnabled;
  $('pin-enabled').checked = pinEnabled;
  $('logout-btn').hidden = !pinEnabled;
  showMessage(pinEnabled ? 'PIN salvo.' : 'PIN desativado.');
  await loadStatus();
});

run(start)();
