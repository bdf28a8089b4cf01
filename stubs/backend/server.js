// Stand-in for the viewer's HTTP backend (the host behind Constants.getBaseURL(), and the
// feedback endpoint): alogin, amodels, alogout, the model files (HEAD with Content-Full-size,
// GET with optional gzip) and feedback. Data: a folder of plain files (accounts.json, files/).
// Start: node stubs/backend/server.js <port> [dataDir]   (or env DATA_DIR; default ./data beside
// this file). Port 0 picks a free port; the chosen one is printed. Listens on 127.0.0.1 only.
// Times ("date", "paidTo") are seconds since the epoch.
'use strict';
const http = require('http'), fs = require('fs'), path = require('path'),
  crypto = require('crypto'), zlib = require('zlib');

const port = Number(process.argv[2] || 8080);
const dataDir = path.resolve(process.argv[3] || process.env.DATA_DIR || path.join(__dirname, 'data'));
const filesDir = path.join(dataDir, 'files');
const sessions = new Map(); // sid -> login, opened by alogin, closed by alogout

const sha256 = (s) => crypto.createHash('sha256').update(s, 'utf8').digest('hex'); // lowercase, as Utils.EvalSHA256
const accounts = () => JSON.parse(fs.readFileSync(path.join(dataDir, 'accounts.json'), 'utf8')).accounts;
const findAccount = (login) => accounts().find((a) => a.login === login);
const accountHash = (a) => a.hash || sha256(a.password + a.salt);
const fileUrl = (name) => `http://127.0.0.1:${server.address().port}/files/${encodeURIComponent(name)}`;

function send(req, res, status, body, type) {
  let buf = Buffer.isBuffer(body) ? body : Buffer.from(body || '', 'utf8');
  const headers = { 'Content-Type': type || 'text/plain; charset=utf-8' };
  if (buf.length && /\bgzip\b/i.test(req.headers['accept-encoding'] || '')) {
    buf = zlib.gzipSync(buf);
    headers['Content-Encoding'] = 'gzip';
  }
  headers['Content-Length'] = buf.length;
  res.writeHead(status, headers);
  res.end(req.method === 'HEAD' ? undefined : buf);
  return status + ' ' + buf.length + 'B' + (headers['Content-Encoding'] ? ' gzip' : '');
}

function login(req, res, form) {
  const a = findAccount(form.get('login'));
  if (!a) return send(req, res, 200, 'outdated=false');
  sessions.set(accountHash(a), a.login);
  return send(req, res, 200, 'salt=' + encodeURIComponent(a.salt) + '&outdated=' + (a.outdated === true));
}

function models(req, res, form) {
  const a = findAccount(sessions.get(form.get('sid')));
  if (!a) return send(req, res, 200, '');
  const list = (a.models || []).map((m) => ({
    name: m.name, mirrored: !!m.mirrored, data: fileUrl(m.data), texture: fileUrl(m.texture),
    paidTo: m.paidTo, description: m.description || '' }));
  const body = JSON.stringify({ date: Math.floor(Date.now() / 1000), models: list });
  return send(req, res, 200, body, 'application/json; charset=utf-8');
}

function logout(req, res, form) {
  const had = sessions.delete(form.get('sid'));
  return send(req, res, 200, '') + (had ? ' session closed' : ' no such session');
}

function feedback(req, res, form) {
  const entry = { time: new Date().toISOString() };
  for (const k of ['name', 'email', 'phone', 'receiveNews', 'feedback']) entry[k] = form.get(k);
  const line = JSON.stringify(entry);
  fs.appendFileSync(path.join(dataDir, 'feedback.log'), line + '\n');
  return send(req, res, 200, 'ok') + ' ' + line;
}

function file(req, res, rawName) {
  let name;
  try { name = decodeURIComponent(rawName); } catch (e) { return send(req, res, 400, 'bad name'); }
  const p = path.join(filesDir, name);
  if (!name || name !== path.basename(name) || !fs.existsSync(p) || !fs.statSync(p).isFile())
    return send(req, res, 404, 'not found');
  const bytes = fs.readFileSync(p);
  if (req.method === 'HEAD') {
    res.writeHead(200, { 'Content-Full-size': bytes.length, 'Content-Length': bytes.length,
      'Content-Type': 'application/octet-stream' });
    res.end();
    return '200 Content-Full-size=' + bytes.length;
  }
  return send(req, res, 200, bytes, 'application/octet-stream');
}

const posts = { '/alogin': login, '/amodels': models, '/alogout': logout, '/feedback': feedback };

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const body = Buffer.concat(chunks).toString('utf8');
    const url = new URL(req.url, 'http://127.0.0.1');
    let outcome;
    try {
      if (req.method === 'POST' && posts[url.pathname]) {
        outcome = posts[url.pathname](req, res, new URLSearchParams(body));
      } else if ((req.method === 'GET' || req.method === 'HEAD') && url.pathname.startsWith('/files/')) {
        outcome = file(req, res, url.pathname.slice('/files/'.length));
      } else {
        outcome = send(req, res, 404, 'not found');
      }
    } catch (e) {
      outcome = send(req, res, 500, 'server error') + ' ' + e.message;
    }
    const shown = url.pathname === '/feedback' ? '' : ' ' + body.replace(/\s+/g, ' ').slice(0, 200);
    console.log(`${new Date().toISOString()} ${req.method} ${req.url}${shown} -> ${outcome}`);
  });
});

server.listen(port, '127.0.0.1', () => {
  console.log(`backend stand-in listening on 127.0.0.1:${server.address().port}, data ${dataDir}`);
});
