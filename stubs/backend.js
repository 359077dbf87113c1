// Stand-in for the project's admin backend that ServerClient reads (not the real server). It
// serves the files in stubs/backend/ sealed with EncLink's scheme, requires X-Device-ID, and
// appends each opened monitor batch to the file named by MONITOR_LOG.
const http = require('http');
const fs = require('fs');
const path = require('path');
const os = require('os');
const enc = require('./enclink');
const { body, json } = require('./http');

const routes = {
  '/api/v1/config': 'config.json',
  '/api/v1/prompts': 'prompts.json',
  '/api/v1/personas': 'personas.json',
  '/api/v1/purposes': 'purposes.json',
  '/api/v1/kb/notes': 'notes.json',
};

exports.create = (vars) => http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://stub');
  if (!req.headers['x-device-id']) return json(res, 403, { error: 'missing X-Device-ID' });
  if (req.method === 'POST' && url.pathname === '/api/v1/monitor/batch') {
    let batch;
    try { batch = JSON.parse(enc.open(await body(req))); } catch (e) {
      return json(res, 400, { error: 'cannot open body' });
    }
    const log = process.env.MONITOR_LOG || path.join(os.tmpdir(), 'probe-monitor.jsonl');
    fs.appendFileSync(log, JSON.stringify(batch) + '\n');
    return json(res, 200, { ok: true, received: (batch.logs || []).length });
  }
  const file = routes[url.pathname];
  if (req.method !== 'GET' || !file) return json(res, 404, { error: 'not found' });
  const text = fs.readFileSync(path.join(__dirname, 'backend', file), 'utf8')
    .replace(/\{\{(\w+)\}\}/g, (m, k) => vars()[k] ?? m);
  res.writeHead(200, { 'Content-Type': 'text/plain; charset=utf-8' });
  res.end(enc.seal(text));
});
