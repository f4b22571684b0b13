// Stand-in for the management server, which can't be had: a small real REST + socket.io server
// that answers the app's calls from in-memory state, with the secure link's WebSocket relay end.
// Start: `npm ci && node server.js` (see README.md).
//
// Signature rule (signed routes refuse a bad, missing or expired signature with 401 and a JSON error):
//   The request carries AccessKeyId, Signature, Expires as query parameters (as the app's Retrofit
//   interfaces send them) or, failing that, as headers of the same names.
//   The signed map is the map the app hands to its signer, rebuilt here per route (see ROUTES):
//   {Name?, UUID, payload?}, where payload is the exact JSON request body (UTF-8 text) as sent;
//   securelink/<call> signs {Name: "securelink/<call>", UUID: the body's uuid}. The relay's WebSocket
//   sends X-Wg-Access-Key-Id, X-Wg-Signature, X-Wg-Expires headers over {Name: "WG_RELAY", UUID: X-Wg-Uuid}.
//   canonical = key=value pairs of the signed map sorted by key (plain string order, no encoding),
//               then expires=<Expires>, all joined by "&"
//               e.g. Name=updateHeartBeat&UUID=u1&expires=1735689600
//   Signature = lowercase hex HMAC-SHA256(secret of AccessKeyId, canonical); Expires = Unix seconds,
//   refused once in the past. Secrets: env KEYS = JSON {"<AccessKeyId>": "<secret>"} or a JSON file path.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const readline = require('readline');
const { Server } = require('socket.io');
const { WebSocketServer } = require('ws');

const jsonEnv = (name, def) => {
  const v = process.env[name];
  if (!v) return def;
  return JSON.parse(v.trim().startsWith('{') ? v : fs.readFileSync(v, 'utf8'));
};
const PORT = Number(process.env.PORT || 8080);
const KEYS = jsonEnv('KEYS', {});
// Read at each use, so a DEVICE_INFO file can be edited while the server runs.
const deviceInfo = () => jsonEnv('DEVICE_INFO', { accountId: 'stand-in-account', accountStatus: true, feature: {} });
const ACK_MS = Number(process.env.ACK_TIMEOUT_MS || 30000);
const UPLOAD_DIR = process.env.UPLOAD_DIR;
const OTA_VERSION = process.env.OTA_VERSION || '1.0.0';
const OTA_HW = process.env.OTA_HW || 'robolectric';
const OTA_PKG = process.env.OTA_PACKAGE ? fs.readFileSync(process.env.OTA_PACKAGE)
  : Buffer.from('stand-in OTA package\n'.repeat(64));

const log = (...a) => console.log(new Date().toISOString(), ...a);
const hex = (n) => crypto.randomBytes(n).toString('hex');
const now = () => new Date().toISOString();

// In-memory state, keyed by device UUID.
const devices = {};
const dev = (uuid) => (devices[uuid] ??= { uuid, registered: false, vnc: null, heartbeats: 0, lastHeartbeat: null,
  locations: [], audits: [], connectionsEnded: [], tunnelHost: null, link: null, presence: null, info: null });

// The secure link's server side: one x25519 key pair (WireGuard keys are base64 of the raw 32 bytes) and a
// tunnel address per device, 10.77.0.2 on. The tunnel endpoint and the relay are on this server's host and port.
const WG_PUBLIC_KEY = Buffer.from(crypto.generateKeyPairSync('x25519').publicKey.export({ format: 'jwk' }).x, 'base64url')
  .toString('base64');
let tunnelHosts = 1;

function canonical(params, expires) {
  return Object.keys(params).sort().map((k) => `${k}=${params[k]}`).concat(`expires=${expires}`).join('&');
}

// Returns null when the request is correctly signed, else the reason; get(k) reads AccessKeyId, Signature, Expires.
function checkSignature(get, params) {
  const id = get('AccessKeyId'), sig = get('Signature'), exp = get('Expires');
  if (!id || !sig || !exp) return 'missing AccessKeyId, Signature or Expires';
  if (!Object.hasOwn(KEYS, id)) return 'unknown AccessKeyId';
  if (!/^\d+$/.test(exp)) return 'bad Expires';
  if (Number(exp) < Date.now() / 1000) return 'expired';
  const want = crypto.createHmac('sha256', KEYS[id]).update(canonical(params, exp)).digest('hex');
  const ok = sig.length === want.length && crypto.timingSafeEqual(Buffer.from(sig), Buffer.from(want));
  return ok ? null : 'bad signature';
}

function newVnc(uuid) {
  const t = now();
  return { _id: hex(12), UUID: uuid, cloudAddress: `stand-in-cloud-${uuid}`, cloudPassword: hex(8),
    accountId: deviceInfo().accountId ?? null, createdAt: t, lastUpdatedDate: t,
    accessPassword: String(crypto.randomInt(10000)).padStart(4, '0') };
}

// Deterministic position from the BSSID list (no real lookup): SHA-256 of the sorted MACs.
function geolocate(body) {
  const macs = (body.wifiAccessPoints || []).map((a) => String(a.macAddress || '').toLowerCase()).filter(Boolean).sort();
  if (!macs.length) return [404, { error: { code: 404, message: 'Not Found', status: 'NOT_FOUND' } }];
  const h = crypto.createHash('sha256').update(macs.join(',')).digest();
  const lat = +(h.readUInt32BE(0) / 2 ** 32 * 170 - 85).toFixed(6);
  const lng = +(h.readUInt32BE(4) / 2 ** 32 * 360 - 180).toFixed(6);
  return [200, { location: { lat, lng }, accuracy: 10 + (h[8] % 90) }];
}

// Time zone from the longitude (15 degrees an hour): Etc/GMT-3 is UTC+3.
function tzFor(lng) {
  const hrs = Math.max(-12, Math.min(14, Math.round(Number(lng) / 15)));
  return !hrs ? 'Etc/UTC' : `Etc/GMT${hrs > 0 ? '-' : '+'}${Math.abs(hrs)}`;
}

function multipartFiles(buf, ctype) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(ctype || '');
  if (!m) return [];
  const sep = Buffer.from('--' + (m[1] || m[2])), files = [];
  for (let i = buf.indexOf(sep), next; i >= 0 && (next = buf.indexOf(sep, i + sep.length)) >= 0; i = next) {
    const part = buf.subarray(i + sep.length + 2, next - 2), he = part.indexOf('\r\n\r\n');
    const fn = /filename="([^"]*)"/.exec(part.subarray(0, he).toString());
    if (he >= 0 && fn) files.push({ name: path.basename(fn[1]) || hex(4), data: part.subarray(he + 4) });
  }
  return files;
}

function saveUploads(files) {
  return files.map(({ name, data }) => {
    if (UPLOAD_DIR) fs.mkdirSync(UPLOAD_DIR, { recursive: true }), fs.writeFileSync(path.join(UPLOAD_DIR, name), data);
    return { name, size: data.length, sha256: crypto.createHash('sha256').update(data).digest('hex') };
  });
}

const otaSha = crypto.createHash('sha256').update(OTA_PKG).digest('hex');
const otaName = `ota-${OTA_VERSION}.zip`;
function otaPackage(req) {
  const r = /^bytes=(\d+)-(\d*)$/.exec(req.headers.range || ''), len = OTA_PKG.length;
  if (!r) return [200, OTA_PKG, { 'Content-Type': 'application/zip' }];
  const s = +r[1], e = r[2] ? Math.min(+r[2], len - 1) : len - 1;
  if (s >= len || e < s) return [416, { error: 'range not satisfiable' }, { 'Content-Range': `bytes */${len}` }];
  return [206, OTA_PKG.subarray(s, e + 1), { 'Content-Type': 'application/zip', 'Content-Range': `bytes ${s}-${e}/${len}` }];
}

// [method, path (after an optional /api or /api/v5.0 prefix), signed map or null, handler]
// m = path match, b = parsed JSON body, raw = body text. Handlers return [status, body, headers?].
const withPayload = (uuid, raw) => ({ UUID: uuid, payload: raw });
const ROUTES = [
  ['POST', /^\/remote-control\/register$/, (m, b) => ({ Name: 'registerDevice', UUID: b.UUID }), (m, b) => {
    const d = dev(b.UUID);
    d.registered = true;
    return [200, (d.vnc ??= newVnc(b.UUID))];
  }],
  ['POST', /^\/remote-control\/unregister$/, (m, b) => ({ Name: 'unRegisterDevice', UUID: b.UUID }), (m, b) => {
    Object.assign(dev(b.UUID), { registered: false, vnc: null });
    return [200, { ok: true }];
  }],
  ['POST', /^\/remote-control\/update\/([^/]+)$/, (m, b, raw) => withPayload(m[1], raw), (m, b) => {
    const d = dev(m[1]);
    d.vnc = { ...(d.vnc || newVnc(m[1])), accessPassword: b.accessPassword, lastUpdatedDate: now() };
    return [200, d.vnc];
  }],
  ['POST', /^\/remote-control\/updateHeartBeat\/([^/]+)$/, (m) => ({ Name: 'updateHeartBeat', UUID: m[1] }), (m) => {
    const d = dev(m[1]);
    d.heartbeats++;
    d.lastHeartbeat = now();
    return [200, { ok: true }];
  }],
  ['POST', /^\/remote-control\/connection-ended$/, (m, b, raw) => withPayload(b.UUID, raw), (m, b) => {
    dev(b.UUID).connectionsEnded.push({ ...b, at: now() });
    return [200, { ok: true }];
  }],
  ['POST', /^\/remote-control\/audit$/, (m, b, raw) => withPayload(b.UUID, raw), (m, b) => {
    dev(b.UUID).audits.push({ ...b, at: now() });
    return [200, { ok: true }];
  }],
  ['POST', /^\/updateGeolocation\/([^/]+)$/, (m, b, raw) => withPayload(m[1], raw), (m, b) => {
    const loc = b.location || {};
    const out = { timezoneId: tzFor(loc.lng), address: null, country: null, state: null, city: null,
      latitude: String(loc.lat), longitude: String(loc.lng), accuracy: String(b.accuracy), lastUpdated: now() };
    dev(m[1]).locations.push(out);
    return [200, out];
  }],
  ['GET', /^\/device-info\/([^/]+)$/, (m) => ({ Name: '/api/device-info', UUID: m[1] }), (m, b, raw, req) =>
    [200, { otaManifestUrl: `http://${req.headers.host}/android-ota/manifest.json`, ...deviceInfo(), uuid: m[1] }]],
  ['POST', /^\/securelink\/provision$/, (m, b) => ({ Name: 'securelink/provision', UUID: b.uuid }), (m, b) => {
    if (!b.publicKey) return [400, { error: 'publicKey missing' }];
    const d = dev(b.uuid), n = (d.tunnelHost ??= ++tunnelHosts);
    const config = { vpnIp: `10.77.${n >> 8}.${n & 255}/32`, endpoint: `127.0.0.1:${PORT}`, serverPubKey: WG_PUBLIC_KEY,
      env: 'stand-in', relayUrl: `ws://127.0.0.1:${PORT}/securelink/relay`, region: b.region || 'stand-in' };
    d.link = { config, peerPublicKey: b.publicKey, status: null };
    log('SECURELINK provisioned', b.uuid, JSON.stringify(config));
    return [200, config];
  }],
  ['POST', /^\/securelink\/(status|deprovision)$/, (m, b) => ({ Name: `securelink/${m[1]}`, UUID: b.uuid }), (m, b) => {
    const d = dev(b.uuid);
    if (!d.link) return [404, { error: 'secure link not provisioned' }];
    if (m[1] === 'status') d.link.status = { status: b.status, handshakeAge: Number(b.handshakeAge), at: now() };
    else d.link = null;
    return [200, { ok: true }];
  }],
  ['POST', /^\/geolocation\/v1\/geolocate$/, null, (m, b) => geolocate(b)],
  ['GET', /^\/android-ota\/manifest\.json$/, null, (m, b, raw, req) => [200, { manifestVersion: 1, expiry: null,
    builds: [{ hwFamily: OTA_HW, version: OTA_VERSION, sha256: otaSha, sizeBytes: OTA_PKG.length,
      url: `http://${req.headers.host}/android-ota/${otaName}`, payloadOffset: 0, payloadSize: OTA_PKG.length,
      payloadHeaders: [] }] }]],
  ['GET', new RegExp(`^/android-ota/${otaName.replace(/\./g, '\\.')}$`), null, (m, b, raw, req) => otaPackage(req)],
  // Upload service (Transloadit-shaped: multipart POST /assemblies -> {assembly_id, http_code}).
  ['POST', /^\/assemblies$/, null, (m, b, raw, req, buf) => [200, { ok: 'ASSEMBLY_COMPLETED', assembly_id: hex(16),
    http_code: 200, uploads: saveUploads(multipartFiles(buf, req.headers['content-type'])) }]],
  // Raw upload to a target handed out by the mdm[uploadTarget] ack.
  ['PUT', /^\/uploads\/([^/]+)$/, null, (m, b, raw, req, buf) =>
    [200, { ok: true, uploads: saveUploads([{ name: path.basename(decodeURIComponent(m[1])), data: buf }]) }]],
];

async function handle(req, res) {
  const url = new URL(req.url, 'http://stand-in');
  const p = url.pathname.replace(/^\/api(\/v5\.0)?(?=\/)/, '');
  const chunks = [];
  for await (const c of req) chunks.push(c);
  const buf = Buffer.concat(chunks), raw = buf.toString('utf8');
  const isJson = /json/.test(req.headers['content-type'] || '') || (raw && /^[[{]/.test(raw));
  const shown = !buf.length ? '' : isJson ? raw.slice(0, 1000) : `<${buf.length} bytes ${req.headers['content-type'] || ''}>`;
  const send = (status, body, headers = {}, verdict = '') => {
    const data = Buffer.isBuffer(body) ? body : Buffer.from(JSON.stringify(body));
    res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': data.length, ...headers });
    res.end(data);
    log('HTTP', req.method, url.pathname + url.search, shown, '->', status, verdict);
  };
  let route, m;
  for (route of ROUTES) if (route[0] === req.method && (m = route[1].exec(p))) break;
  if (!m) return send(404, { error: 'not found' }, {}, 'no such route');
  let b = {};
  if (isJson && raw) {
    try { b = JSON.parse(raw); } catch { return send(400, { error: 'bad JSON body' }, {}, 'bad JSON'); }
  }
  if (route[2]) {
    const params = route[2](m, b, raw);
    if ('UUID' in params && !params.UUID) return send(400, { error: 'UUID missing' }, {}, 'no UUID');
    const why = checkSignature((k) => url.searchParams.get(k) ?? req.headers[k.toLowerCase()], params);
    if (why) return send(401, { error: why }, {}, `refused: ${why}`);
  }
  const [status, body, headers] = route[3](m, b, raw, req, buf);
  send(status, body, headers, route[2] ? 'signature ok' : 'unsigned route');
}

const server = http.createServer((req, res) => handle(req, res).catch((e) => {
  log('HTTP', req.method, req.url, 'error', e.stack);
  if (!res.headersSent) res.writeHead(500, { 'Content-Type': 'application/json' }), res.end('{"error":"server error"}');
}));

// socket.io: any namespace, default path /socket.io/. Devices are keyed by a uuid/UUID query parameter.
const io = new Server(server, { maxHttpBufferSize: 1e7 });
const sockets = new Set();
const pending = [];
function onConnection(socket) {
  const q = socket.handshake.query, key = q.uuid || q.UUID || socket.id;
  socket.data.key = key;
  sockets.add(socket);
  log('SOCKET connect', socket.nsp.name, socket.id, JSON.stringify({ query: q, auth: socket.handshake.auth }));
  socket.onAny((event, ...args) => {
    const ack = typeof args[args.length - 1] === 'function' ? args.pop() : null;
    log('SOCKET <-', socket.id, event, JSON.stringify(args));
    if (event === 'mdm[presence]') dev(key).presence = args[0];
    if (!ack) return;
    const reply = event === 'mdm[uploadTarget]'
      ? { url: `http://127.0.0.1:${PORT}/uploads/${encodeURIComponent(args[0]?.fileName || args[0]?.name || `${key}_${Date.now()}`)}`, method: 'PUT' }
      : { ok: true };
    log('SOCKET ack ->', socket.id, event, JSON.stringify(reply));
    ack(reply);
  });
  socket.on('disconnect', (why) => sockets.delete(socket) && log('SOCKET disconnect', socket.id, why));
  pending.splice(0).forEach(sendCommand);
}
io.on('connection', onConnection);
io.of(/^\/.+$/).on('connection', onConnection);

// A command line is {"event": "...", "data": {...}}; it goes to every connected device (queued until one connects).
function sendCommand(line) {
  let c;
  try { c = JSON.parse(line); } catch { return log('COMMAND bad JSON', line); }
  if (!c || typeof c.event !== 'string') return log('COMMAND needs an "event" string', line);
  if (!sockets.size) return pending.push(line), log('COMMAND queued until a device connects', line);
  for (const s of sockets) {
    log('SOCKET ->', s.id, c.event, JSON.stringify(c.data));
    s.timeout(ACK_MS).emit(c.event, ...(c.data === undefined ? [] : [c.data]), (err, ...resp) => {
      log('SOCKET ack <-', s.id, c.event, err ? 'no ack (timeout)' : JSON.stringify(resp));
      if (!err && /^GET_/.test(c.data?.command || '')) dev(s.data.key).info = resp[0];
    });
  }
}
const input = process.env.COMMANDS ? fs.createReadStream(process.env.COMMANDS) : process.stdin;
input.on('error', (e) => log('COMMANDS unreadable:', e.message));
readline.createInterface({ input }).on('line', (l) => l.trim() && sendCommand(l));

// The secure link's relay end (relayUrl): a signed WebSocket; its connection and frames are logged, not routed.
const relay = new WebSocketServer({ noServer: true });
const RELAY_HEADERS = { AccessKeyId: 'x-wg-access-key-id', Signature: 'x-wg-signature', Expires: 'x-wg-expires' };
server.on('upgrade', (req, socket, head) => {
  if (new URL(req.url, 'http://stand-in').pathname !== '/securelink/relay') return; // socket.io's own
  const uuid = req.headers['x-wg-uuid'];
  const why = uuid ? checkSignature((k) => req.headers[RELAY_HEADERS[k]], { Name: 'WG_RELAY', UUID: uuid }) : 'X-Wg-Uuid missing';
  if (why) {
    log('RELAY', req.url, uuid, '-> 401', `refused: ${why}`);
    return socket.end('HTTP/1.1 401 Unauthorized\r\nConnection: close\r\nContent-Length: 0\r\n\r\n');
  }
  relay.handleUpgrade(req, socket, head, (ws) => {
    log('RELAY', req.url, uuid, '-> 101 signature ok, connected');
    ws.on('message', (data, binary) => log('RELAY <-', uuid, binary ? `<${data.length} bytes>` : String(data), '(not routed)'));
    ws.on('close', (code) => log('RELAY closed', uuid, code));
  });
});

server.listen(PORT, '127.0.0.1', () => {
  log(`management server stand-in on http://127.0.0.1:${PORT}/ (keys: ${Object.keys(KEYS).join(', ') || 'none: signed calls get 401'})`);
});
